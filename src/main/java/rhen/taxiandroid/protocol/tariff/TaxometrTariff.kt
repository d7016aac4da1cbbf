/*
 * Holds one taxometer tariff and stores it in a MapDataWrapper as JSON under the key TARIFF_DATA_
 * plus a caller-given suffix. Reading and writing share one mapper and one key scheme, so a tariff
 * written with a suffix is read back with the same suffix. Reading returns null when there is no
 * entry or the JSON is bad, and writing skips a null tariff.
 */
package rhen.taxiandroid.protocol.tariff

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.MapDataWrapper
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.TaxometrSounds
import rhen.taxiandroid.protocol.nullGpsTariffGrid
import rhen.taxiandroid.protocol.nullTaxometerSounds
import java.io.Serializable
import java.math.BigDecimal

@JsonIgnoreProperties(ignoreUnknown = true)
data class TaxometrTariff(
        val idx: Int,
        val name: String,
        val tariffcondList: List<TariffCond>,
        val gpsTariffGrid: GpsTariffGrid = nullGpsTariffGrid,
        val baseRound: BigDecimal, // Округление внутреннее,
        val finishRound: BigDecimal, // Округление окончательное,
        val startSum: BigDecimal =BigDecimal.ZERO,
        val notCalcWithOutGps: Boolean,
        val taxometrSounds: TaxometrSounds = nullTaxometerSounds) : Serializable {
    companion object {
        private const val TARIFF_DATA = "TARIFF_DATA"
        /**
         * KotlinModule lets Jackson build the data class through its constructor and use the
         * defaults for missing keys.
         */
        val objectMapper = ObjectMapper().registerModule(KotlinModule())
        fun readUniversalInternal(in_: MapDataWrapper, j:String): TaxometrTariff? {
            try {
                val tariffData = in_.getString(TARIFF_DATA+"_"+j, "")
                if (tariffData != "")
                    return objectMapper.readValue<TaxometrTariff>(tariffData, TaxometrTariff::class.java)
            } catch (e: Exception) {
                // Parse errors are printed and swallowed, so the caller only sees null.
                e.printStackTrace()
            }
            return null
        }

        fun writeUniversalInternal(out_: MapDataWrapper,j:String, t: TaxometrTariff?) {
            if (t != null)
                try {
                    out_.putString(TARIFF_DATA+"_"+j, objectMapper.writeValueAsString(t))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

        }
    }
}
