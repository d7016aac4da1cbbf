/*
 * Form element for a vehicle plate: an empty value passes unless required, and any other value
 * must match PLATE.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class InputVehicleNum(
        override val id: String,
        val required: Boolean = false
) : FormElementSpecification() {

    /**
     * A plate: 5 to 9 letters and digits, spaces aside, in any case.
     */
    override fun valid(value: Any?): Boolean {
        // Spaces are removed and letters uppercased first, so "ab 12 c" becomes "AB12C", which is
        // five characters and matches.
        val text = (value as? String)?.replace(" ", "")?.uppercase() ?: ""
        return if (text.isEmpty()) !required else PLATE.matches(text)
    }

    companion object {
        private val PLATE = Regex("[0-9A-ZА-ЯЁ]{5,9}")
    }
}
