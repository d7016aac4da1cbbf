/*
 * A numeric field that takes a comma or a point as its decimal mark.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class InputNumber(
        override val id: String,
        val name: String,
        val hint: String? = null,
        val required: Boolean = false,
        val scale: Int = 0
) : FormElementSpecification() {

    override fun getDescription(): String = name

    /**
     * A number with at most scale decimal places (0: whole numbers only).
     */
    override fun valid(value: Any?): Boolean {
        val text = (value as? String)?.trim() ?: ""
        if (text.isEmpty())
            return !required
        // "1,50" reads as 1.50, while "abc" gives null and fails.
        val number = text.replace(",", ".").toBigDecimalOrNull() ?: return false
        // Trailing zeros don't count. 1.50 becomes 1.5 (scale 1), 2.00 becomes 2 (scale 0), and
        // 100 becomes 1E+2 (scale -2), so it passes with scale 0.
        return number.stripTrailingZeros().scale() <= scale
    }
}
