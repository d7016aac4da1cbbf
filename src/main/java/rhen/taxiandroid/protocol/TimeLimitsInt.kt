/*
 * Represents one time interval; getIsBetween compares a Date by milliseconds and counts both
 * endpoints as inside.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable
import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
data class TimeLimitsInt (
        val idx: Int,
        val timeBegin: Date,
        val timeEnd: Date
) : Serializable {

    fun getIsBetween(d: Date): Boolean {
        return d.time >= timeBegin.time && d.time <= timeEnd.time
    }
}
