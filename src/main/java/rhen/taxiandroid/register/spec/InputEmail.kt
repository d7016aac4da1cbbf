/*
 * An e-mail field whose text is trimmed; empty text passes only when the field is optional.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class InputEmail(
        override val id: String,
        val required: Boolean = false
) : FormElementSpecification() {

    override fun valid(value: Any?): Boolean {
        val text = (value as? String)?.trim() ?: ""
        return if (text.isEmpty()) !required else EMAIL.matches(text)
    }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    }
}
