/*
 * A server-described text field whose name serves as its description.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class Input(
        override val id: String,
        val name: String,
        val hint: String? = null,
        val required: Boolean = false
) : FormElementSpecification() {

    override fun getDescription(): String = name

    /**
     * Optional fields accept anything. Required ones need a String with a non-space character, so
     * null and "  " fail.
     */
    override fun valid(value: Any?): Boolean = !required || (value as? String)?.isNotBlank() == true
}
