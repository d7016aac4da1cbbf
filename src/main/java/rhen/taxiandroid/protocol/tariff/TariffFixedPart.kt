/*
 * Holds the conditions and GPS grid that toFixedTaxometerTariff copies into a TaxometrTariff, plus
 * a string-keyed BigDecimal map that OrderTariff does not read.
 */
package rhen.taxiandroid.protocol.tariff

import java.math.BigDecimal
import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.TariffCond

data class TariffFixedPart(
        val tariffcondList: List<TariffCond>,
        val gpsTariffGrid: GpsTariffGrid,
        val rayonTariffGrid: Map<String, BigDecimal>
) {
}
