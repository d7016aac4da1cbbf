/*
 * Serializable response telling whether a request succeeded, with an optional message.
 */
package rhen.taxiandroid.register.result

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown=true)
data class RespSucces(
        val success: Boolean,
        val msg: String?
): Serializable
