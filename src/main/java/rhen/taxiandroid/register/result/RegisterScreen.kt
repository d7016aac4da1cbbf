/*
 * One registration screen read from JSON, holding its form element specifications.
 */
package rhen.taxiandroid.register.result

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import rhen.taxiandroid.register.spec.FormElementSpecification

@JsonIgnoreProperties(ignoreUnknown=true)
data class RegisterScreen(
        val views: List<FormElementSpecification>
)
