/*
 * Holds one geographic point as longitude and latitude; Jackson reads it while ignoring unknown
 * JSON fields.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class MapRayonPoint(val longitude: Double, val latitude: Double) : Serializable {

    override fun toString(): String {
        // Prints longitude first, e.g. [30.3, 59.9].
        return "[$longitude, $latitude]"
    }
}
