/*
 * Serializable error message for a form element id; the id may be null.
 */
package rhen.taxiandroid.register.result

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown=true)
data class RegisterError(val id: String?, val msg: String): Serializable
