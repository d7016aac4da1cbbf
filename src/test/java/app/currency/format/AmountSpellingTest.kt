package app.currency.format

import app.format.FormatSet
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Amounts spelled for the spoken fare, through the same lookup as the sound player: the currency
 * code the server sends, the current language's formatter, then spell.
 */
class AmountSpellingTest {

    /**
     * The words are joined with single spaces, so each expected string is compared word by word.
     */
    private fun spell(code: String?, amount: String) =
            Localizations.current().formatterFor(CurrencyCode.of(code)).spell(BigDecimal(amount)).joinToString(" ")

    @Test
    fun amountsAreSpelledWithTheCurrencyWordsInTheRightForm() {
        assertEquals("один рубль две копейки", spell("RUB", "1.02"))
        assertEquals("два рубля", spell("RUB", "2"))
        assertEquals("пять рублей одиннадцать копеек", spell("RUB", "5.11"))
        // The code is matched in any case: "rub" finds the same formatter as "RUB".
        assertEquals("одиннадцать рублей пять копеек", spell("rub", "11.05"))
        assertEquals("двадцать один рубль двадцать одна копейка", spell("RUB", "21.21"))
        assertEquals("две тысячи сто двенадцать рублей", spell("RUB", "2112"))
        // Zero takes the genitive plural; no kopecks are spelled when the fraction is zero.
        assertEquals("ноль рублей", spell("RUB", "0"))
        // Hryvnias are feminine, as kopecks are.
        assertEquals("одна гривна", spell("UAH", "1"))
        assertEquals("двадцать две гривны", spell("UAH", "22"))
        assertEquals("двадцать пять тенге", spell("KZT", "25"))
        // A code without a formatter spells the bare number.
        assertEquals("сорок", spell("XYZ", "40"))
        assertEquals("сорок", spell(null, "40"))
    }

    @Test
    fun formatSetShowsTheAmountWithTheServersCurrency() {
        assertEquals("12\u00A0руб", FormatSet(CurrencyCode.of("RUB")).currencyFormatter.formatFull(12))
        // An empty code shows the bare number, with no currency sign.
        assertEquals("12", FormatSet(CurrencyCode.of("")).currencyFormatter.formatFull(12))
    }
}
