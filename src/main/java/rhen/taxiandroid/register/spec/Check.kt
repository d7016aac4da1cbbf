/*
 * A plain check box; ticked or not, it always counts as valid.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class Check(
        override val id: String,
        val text: String
) : FormElementSpecification() {

    override fun valid(value: Any?): Boolean = true
}
