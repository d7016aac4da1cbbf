/*
 * Groups the conditions and GPS grid that OrderTariff checks in onlyFixed and passes on in
 * toDynamicTaxometrTariff.
 */
package rhen.taxiandroid.protocol.tariff

import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.TariffCond

data class TariffDynamicPart(
        val tariffcondList: List<TariffCond>,
        val gpsTariffGrid: GpsTariffGrid) {
}
