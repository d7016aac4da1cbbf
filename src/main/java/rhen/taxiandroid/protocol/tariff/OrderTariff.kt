/*
 * Holds an order's tariff as a dynamic part and a fixed part that share rounding, GPS and sound
 * settings. Either part can be turned into a TaxometrTariff with a caller-supplied start sum.
 */
package rhen.taxiandroid.protocol.tariff

import java.math.BigDecimal
import rhen.taxiandroid.protocol.TaxometrSounds

data class OrderTariff(val idx: Int,
                  val name: String,
                  val baseRound: BigDecimal,
                  val finishRound: BigDecimal,
                  val dynamicPart: TariffDynamicPart,
                  val fixedPart: TariffFixedPart,
                  val notCalcWithOutGps: Boolean,
                  val noEstimCost: Boolean,
                  val sounds: TaxometrSounds) {

  /**
   * True only when the dynamic part has no tariff conditions and an empty tariffing matrix; the
   * fixed part's contents do not affect the result.
   */
  fun onlyFixed(): Boolean {
    return dynamicPart.gpsTariffGrid.tariffingMatrix.isEmpty() && dynamicPart.tariffcondList.isEmpty()
  }

  fun toDynamicTaxometrTariff(startSum: BigDecimal) : TaxometrTariff{
    return TaxometrTariff(idx, name, dynamicPart.tariffcondList, dynamicPart.gpsTariffGrid, baseRound, finishRound, startSum, notCalcWithOutGps, sounds)
  }

  /**
   * Uses the fixed part's conditions and GPS grid; its rayonTariffGrid is not passed on.
   */
  fun toFixedTaxometerTariff(startSum: BigDecimal) : TaxometrTariff {
    return TaxometrTariff(idx, name, fixedPart.tariffcondList, fixedPart.gpsTariffGrid, baseRound, finishRound, startSum, notCalcWithOutGps, sounds)
  }
}
