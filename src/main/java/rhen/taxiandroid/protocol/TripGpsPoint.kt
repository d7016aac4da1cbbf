/*
 * One GPS fix given as latitude and longitude, with time set to 0 when not supplied.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class TripGpsPoint (
        val lat: Double,
        val lon: Double,
        val time: Long = 0
        ) : Serializable
