package app.model

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test

class CreditCalculatorTest {

    /**
     * Results compare as plain strings, so the scale counts: "137.5" must keep its one decimal.
     */
    private fun pay(cost: String, maxCredit: String, percent: String, round: String) =
            CreditCalculator().applyCredit(BigDecimal(cost), BigDecimal(maxCredit), BigDecimal(percent), BigDecimal(round)).toPlainString()

    @Test
    fun creditComesOffTheCostAndTheRestIsRoundedToTheTariffStep() {
        // No credit and no discount: the cost stays as it is.
        assertEquals("137.5", pay("137.5", "0", "0.00", "10"))
        // 137 - 20 = 117, rounded half-up to a multiple of 10.
        assertEquals("120", pay("137", "20", "0", "10"))
        // 10 % of 200 comes off.
        assertEquals("180", pay("200", "0", "10", "1"))
        // With both, the smaller of the cap and the percentage applies.
        assertEquals("185", pay("200", "15", "10", "1"))
        // 10 % of 100 is 3.33 steps of 3: 9 comes off, 91 is paid as 90.
        assertEquals("90", pay("100", "0", "10", "3"))
        // A cap above the cost leaves nothing to pay.
        assertEquals("0", pay("10", "20", "0", "1"))
    }
}
