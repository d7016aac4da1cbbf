/*
 * Serializable passport series and number; unknown JSON fields are ignored when reading.
 */
package rhen.taxiandroid.register.result

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown=true)
data class PasportData(val series: Int, val number: Int): Serializable
