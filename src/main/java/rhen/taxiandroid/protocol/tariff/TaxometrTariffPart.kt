/*
 * Holds a tariff part's index, name and its two rounding values, with no logic.
 */
package rhen.taxiandroid.protocol.tariff

import java.math.BigDecimal

data class TaxometrTariffPart(
        val idx: Int,
        val name: String,
        val baseRound: BigDecimal, // Округление внутреннее,
        val finishRound: BigDecimal) // Округление окончательное
