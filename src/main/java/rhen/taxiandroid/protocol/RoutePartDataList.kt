/*
 * JSON-readable wrapper that ignores unknown fields and holds a list of route part GPS data.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class RoutePartDataList
(
        val list: List<RoutePartGpsData>) : Serializable
