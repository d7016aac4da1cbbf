/*
 * Describes a tariff condition that ties a Tarificator to priority, distance and time thresholds,
 * optional MapRayon and TimeLimits, a cost group and a route number. It is kept in a
 * MapDataWrapper as one JSON string under "TARIFFCOND_DATA_" plus j, and Jackson with the Kotlin
 * module handles both directions.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.Serializable

/**
 * Unknown JSON fields are skipped when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TariffCond(
    val idx: Int,
    val tarificator: Tarificator,
    val priority: Int,
    val fromkm: Double,
    val fromtime: Double,
    val maprayon: MapRayon?,
    val timelimits: TimeLimits?,
    val groupCost: Int,
    val routeNum: Int
) : Serializable {

    companion object {
        fun readUniversalInternal(in_: MapDataWrapper, j: String): TariffCond? {
            var data: TariffCond? = null
            try {
                val mapper = ObjectMapper()
                mapper.registerModule(KotlinModule())
                data = mapper.readValue(in_.getString(TARIFFCOND_DATA + "_" + j, ""), TariffCond::class.java)
            } catch (e: Exception) {
                // On any failure the trace is printed and data keeps its starting null.
                e.printStackTrace()
            }

            return data
        }

        fun writeUniversalInternal(out_: MapDataWrapper, j: String, tc: TariffCond?) {
            // A null condition puts nothing under the key.
            if (tc != null) {
                try {
                    val mapper = ObjectMapper()
                    mapper.registerModule(KotlinModule())
                    out_.putString(TARIFFCOND_DATA + "_" + j, mapper.writeValueAsString(tc))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

        private val TARIFFCOND_DATA = "TARIFFCOND_DATA"
    }
}
