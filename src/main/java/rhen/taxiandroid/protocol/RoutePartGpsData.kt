/*
 * Holds one leg of a route between two GPS points, with optional line, polygon and cost values. It
 * is stored in a MapDataWrapper as one JSON string, written and read through Jackson with the
 * Kotlin module, so missing fields take their constructor defaults.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.Serializable
import java.math.BigDecimal

/**
 * Fields in the stored JSON that this class lacks are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class RoutePartGpsData(val pointFrom: TripGpsPoint,
                            val pointTo: TripGpsPoint,
                            val idxLine: Int = -1,
                            val idPolygonFrom: Int = -1,
                            val idPolygonTo: Int = -1,
                            val cost: BigDecimal = BigDecimal.ZERO) : Serializable {

    companion object {
        fun readUniversalInternal(in_: MapDataWrapper, j: String): RoutePartGpsData? {
            var data: RoutePartGpsData? = null
            try {
                val mapper = ObjectMapper()
                mapper.registerModule(KotlinModule())
                // The key joins the prefix and j with an underscore, e.g. j "3" gives
                // "ROUTE_PART_GPS_DATA_3", the same key writeUniversalInternal uses.
                data = mapper.readValue(in_.getString(ROUTE_PART_GPS_DATA + "_" + j, ""), RoutePartGpsData::class.java)
            } catch (e: Exception) {
                // Any read or mapping failure is printed, and the caller gets null.
                e.printStackTrace()
                data = null
            }
            return data
        }

        fun writeUniversalInternal(out_: MapDataWrapper, j: String, data: RoutePartGpsData) {
            try {
                val mapper = ObjectMapper()
                mapper.registerModule(KotlinModule())
                out_.putString(ROUTE_PART_GPS_DATA + "_" + j, mapper.writeValueAsString(data))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        private val ROUTE_PART_GPS_DATA = "ROUTE_PART_GPS_DATA"
    }
}
