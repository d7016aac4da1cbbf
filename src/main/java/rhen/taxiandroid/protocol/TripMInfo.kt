/*
 * Holds the figures of one metered trip (cost, distances, idle, wait and move times, tariff data)
 * and stores it in a MapDataWrapper as one JSON string made by Jackson with the Kotlin module.
 * Reading and writing build the same key from a fixed prefix and the suffix j, so a trip is found
 * only under the j it was written with. Failures are printed and swallowed: a failed write leaves
 * the entry untouched, and a failed read returns null.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

/**
 * JSON fields that no property matches are skipped, so extra stored fields do not stop parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TripMInfo(
    val orderId: Int, var cost: BigDecimal, var distKoef: Double, var allDistKoef: Double,
    var idlePeriodMS: Long, var timeTrip: Long, val tarificator: Tarificator,
    val startTime: Date, var endTime: Date, var freeStand: Long,
    val idTariffCond: Int, val groupcost: Int, var routenum: Int,
    var timemove: Long, var waitPeriodMS: Long
) : Serializable {

    /**
     * Being declared in the body, allDist and dist are left out of the data class equals,
     * hashCode, copy and toString.
     */
    var allDist: Double = 0.toDouble()
    var dist: Double = 0.toDouble()

    data class TripMInfoList(val list: List<TripMInfo>?) : Serializable

    companion object {

        private val TRIPMINFO_DATA = "TRIPMINFO_DATA"

        // Reads a trip stored as JSON under the key TRIPMINFO_DATA_<j>; returns null if it cannot be parsed
        fun readUniversalInternal(in_: MapDataWrapper, j: String): TripMInfo? {
            try {
                val mapper = ObjectMapper()
                mapper.registerModule(KotlinModule())
                // When the key is absent the empty default is parsed, which throws and so ends in
                // null.
                return mapper.readValue(
                    in_.getString(TRIPMINFO_DATA + "_" + j, ""),
                    TripMInfo::class.java
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        fun writeUniversalInternal(out_: MapDataWrapper, j: String, ti: TripMInfo) {
            try {
                val mapper = ObjectMapper().registerModule(KotlinModule())
                // For j = "3" the key is TRIPMINFO_DATA_3.
                out_.putString(TRIPMINFO_DATA + "_" + j, mapper.writeValueAsString(ti))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


}
