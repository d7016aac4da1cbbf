/*
 * Checks the older text forms: a tariff given as hex of semicolon-separated fields with a
 * pipe-separated tarificator inside, and a trip list line, must parse into the asserted values,
 * while text that is not a tariff, or is not valid hex, gives null.
 */
package rhen.taxiandroid.system.tariffparse

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Tariffs and trip parts saved in the older text form, the fallback when a saved value is not JSON. */
class TariffTextTest {
    /**
     * The fields asserted below are 4 as the idx, 20 as costkm, 120 as costidle and 50 as
     * costposad.
     */
    private val tarificator = "4|Город|20|120|50|0|1|10|60|Т1|1|0|0|0"

    @Test
    fun textTariffAndTripPartsReadBack() {
        // 7 becomes the tariff idx, 5 its finishRound, the 3 in "0:3" the condition's idx, and 2.5
        // its fromtime.
        val text = "7;Город;1;5;0;0:3;$tarificator;0;0;2.5;0;0"
        val hex = text.toByteArray().joinToString("") { "%02x".format(it) }
        val tariff = TariffParser.parseTariff(TariffParser.decodeHex(hex))!!
        val cond = tariff.tariffcondList.single()
        assertEquals(listOf(7, 3, 4), listOf(tariff.idx, cond.idx, cond.tarificator.idx))
        assertEquals(listOf(BigDecimal(5), BigDecimal(20), BigDecimal(50), BigDecimal.ZERO),
                listOf(tariff.finishRound, cond.tarificator.costkm, cond.tarificator.costposad, cond.tarificator.costWaiting))
        assertEquals(2.5, cond.fromtime, 0.0)
        assertNull(TariffParser.parseTariff("не тариф"))
        assertNull(TariffParser.parseTariff(TariffParser.decodeHex("7z")))

        val parts = TripInfoParser.parseTripList("5;12.5;1.5;1.5;1000;60000;$tarificator;01.02.2024 10-00-00;01.02.2024 10-01-00;0")
        assertEquals(BigDecimal(120), parts.single().tarificator.costidle)
    }
}
