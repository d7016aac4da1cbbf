package app.model

import java.math.BigDecimal
import java.math.RoundingMode

class CreditCalculator {
    companion object {
        private val ONE_HUNDRED = BigDecimal(100)
    }

    fun applyCredit(
        cost: BigDecimal,
        maxCredit: BigDecimal,
        maxCreditPercent: BigDecimal,
        baseSumRound: BigDecimal
    ): BigDecimal {

        var credit = cost
        var maxCredit = maxCredit

        // compareTo is used instead of equals so that zero with any scale, such as 0.00, counts as
        // zero.
        val hasCredit = maxCredit.compareTo(BigDecimal.ZERO).takeIf { it != 0 }
        val hasDiscount = maxCreditPercent.compareTo(BigDecimal.ZERO).takeIf { it != 0 }

        if (hasCredit != null || hasDiscount != null) {
            // The percent cap is cost * percent / 100, rounded half-up to a multiple of
            // baseSumRound; when both limits are set, the smaller one applies.
            if (hasDiscount != null) {
                // скидка
                val discount = baseSumRound.multiply(
                    cost.multiply(maxCreditPercent).divide(ONE_HUNDRED.multiply(baseSumRound), 0, RoundingMode.HALF_UP)
                )
                maxCredit = if (hasCredit != null) discount.min(maxCredit) else discount
            }

            // Example: cost 137, maxCredit 20, baseSumRound 10 gives 11.7, rounded half-up to 12,
            // so 120 is returned.
            if (cost >= maxCredit) {
                // остаток округляется до кратного baseSumRound
                credit = baseSumRound.multiply(
                    (cost - maxCredit).divide(baseSumRound, 0, RoundingMode.HALF_UP)
                )
            } else {
                // When the cap reaches the whole cost, nothing is left to pay.
                credit = BigDecimal.ZERO
            }
        }
        return credit
    }
}
