/*
 * Defines a select form field whose valid values are the ids of its listed options.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class Select(
        override val id: String,
        val listValue: List<SelectValue>,
        val name: String,
        val hint: String? = null
) : FormElementSpecification() {

    override fun getDescription(): String = name

    override fun valid(value: Any?): Boolean {
        if (value == null || value !is String || listValue.isEmpty())
            return false
        // Matching is by id, not by the option's value text; the first equal id ends the search.
        return listValue.any { it.id == value }
    }
}
