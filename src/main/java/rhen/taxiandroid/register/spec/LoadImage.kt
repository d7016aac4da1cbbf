package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class LoadImage(
        override val id: String,
        val head: String,
        val url: String? = null,
        val required: Boolean = false
) : FormElementSpecification() {

    /**
     * The description is the head text, not the id.
     */
    override fun getDescription(): String = head

    /**
     * The photo comes as base64 text; a required photo must be there.
     */
    override fun valid(value: Any?): Boolean = !required || (value as? String)?.isNotEmpty() == true
}
