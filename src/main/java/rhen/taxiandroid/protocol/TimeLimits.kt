/*
 * Holds a list of time intervals and tells whether a moment falls in any of them. The companion
 * saves and restores the whole object as JSON text in a MapDataWrapper. The key is a fixed prefix,
 * an underscore and the caller's suffix j, so a value written with one j is read back with the
 * same j.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.Serializable
import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
data class TimeLimits (
        val timeIntList: List<TimeLimitsInt>
) : Serializable {

    companion object {
        private val TIMELIMITS_DATA = "TIMELIMITS_DATA"

        /**
         * Any exception while parsing is printed and turned into null, so callers must handle a
         * null result.
         */
        fun readUniversalInternal(in_: MapDataWrapper, j: String): TimeLimits? {
            return try {
                val objectMapper = ObjectMapper()
                objectMapper.registerModule(KotlinModule())
                objectMapper.readValue(in_.getString(TIMELIMITS_DATA + "_" + j, ""), TimeLimits::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        fun writeUniversalInternal(out_: MapDataWrapper, j: String, tl: TimeLimits?) {
            try {
                // A null tl writes nothing, so whatever the key held before is left as it was.
                if (tl != null) {
                    val objectMapper = ObjectMapper()
                    objectMapper.registerModule(KotlinModule())
                    out_.putString(TIMELIMITS_DATA + "_" + j, objectMapper.writeValueAsString(tl))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Returns true if d lies in at least one interval, and false for an empty list; the loop
     * checks every interval without stopping early.
     */
    fun getIsBetween(d: Date): Boolean {
        var ret = false
        for (tli in timeIntList) {
            if (tli.getIsBetween(d))
                ret = true
        }
        return ret
    }
}
