/*
 * Static text with its display settings; it takes no input, so valid accepts any value and never
 * blocks the form.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class Label(
        override val id: String,
        val text: String,
        val bold: Boolean = false,
        val textColor: String = "#000000",
        val textSize: Float = 14f
) : FormElementSpecification() {

    override fun valid(value: Any?): Boolean = true
}
