/*
 * Serializable value collected for one form element, matched to it by id.
 */
package rhen.taxiandroid.register.result

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown=true)
data class ElementData(val id: String, var data: Any?): Serializable
