/*
 * Describes a tariff's pricing parameters and round-trips them as JSON text through a
 * MapDataWrapper; the reader and writer build the same key from a fixed prefix and a caller-given
 * suffix.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.Serializable
import java.math.BigDecimal

@JsonIgnoreProperties(ignoreUnknown = true)
data class Tarificator (
    val idx: Int,
    val name: String?,
    val costkm: BigDecimal,
    val costidle: BigDecimal,
    val costposad: BigDecimal,
    val mincost: BigDecimal,
    val ratio: BigDecimal,
    val minSpeed: BigDecimal,
    val maxFreeStandTime: Int,
    val taxCaption: String?,
    val estimKoeff: BigDecimal,
    val costChangeRoute: BigDecimal,
    val timeMoveCost: BigDecimal,
    val timeFreeWaiting: Int,
    val costWaiting: BigDecimal = BigDecimal.ZERO
 ): Serializable {
    companion object {
        /**
         * The prefix is joined to the suffix with an underscore, so suffix "2" gives the key
         * "TARIFICATOR_DATA_2".
         */
        private const val TARIFICATOR_DATA = "TARIFICATOR_DATA"

        // Reads the tariff stored as JSON under the given key suffix; null if absent or unparsable
        fun readUniversalInternal(in_: MapDataWrapper, j: String): Tarificator? {
            return try {
                val mapper = ObjectMapper()
                // KotlinModule lets Jackson build this data class through its primary constructor
                // and apply the costWaiting default when that field is missing from the JSON.
                mapper.registerModule(KotlinModule())
                mapper.readValue(
                    in_.getString(TARIFICATOR_DATA + "_" + j, ""),
                    Tarificator::class.java
                )
            } catch (e: Exception) {
                null
            }
        }

        fun writeUniversalInternal(out_: MapDataWrapper, j: String, tf: Tarificator?) {
            // A null tariff writes nothing.
            if (tf != null) {
                try {
                    val mapper = ObjectMapper()
                    mapper.registerModule(KotlinModule())
                     out_.putString(TARIFICATOR_DATA + "_" + j, mapper.writeValueAsString(tf))
                }
                catch (e: Exception) {
                    // Failures are only printed, so the caller cannot tell that nothing was
                    // stored.
                    e.printStackTrace()
                }
            }
        }
    }
}
