/*
 * Form element for a phone number: a non-empty value must match three, three and four digits
 * joined by hyphens.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class InputPhoneNumber(
        override val id: String,
        val required: Boolean = false
) : FormElementSpecification() {

    /**
     * The widget writes the number as XXX-XXX-XXXX.
     */
    override fun valid(value: Any?): Boolean {
        // A non-string value counts as empty text, so it passes only when the field is optional.
        val text = (value as? String)?.trim() ?: ""
        return if (text.isEmpty()) !required else PHONE.matches(text)
    }

    companion object {
        private val PHONE = Regex("\\d{3}-\\d{3}-\\d{4}")
    }
}
