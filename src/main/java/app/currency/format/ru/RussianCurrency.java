/*
 * Builds the Russian-language formatters for each supported currency. Each one pairs an
 * AmountSpeller that spells amounts with unit words and MessageFormat patterns for full and short
 * text. formatterFor looks the currency up in a map filled from those fields and falls back to the
 * unknown-currency formatter, which spells bare numbers with empty unit words and no fraction
 * part.
 */
package app.currency.format.ru;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.currency.format.CurrencyCode;
import app.currency.format.CurrencyFormatter;
import app.currency.format.Language;

public class RussianCurrency implements Language {
    /**
     * Empty forms let the unknown-currency speller reuse the number-spelling path without naming
     * any unit.
     */
    private Inflection noCurrency = new ThreeFormWords("", "", "");
    private Inflection rubles = new ThreeFormWords("рубль", "рубля", "рублей");
    private Inflection hryvnias = new FourFormWords("гривна", "гривны", "гривен", "гривну");
    private Inflection kopecks = new FourFormWords("копейка", "копейки", "копеек", "копейку");
    private Inflection tenge = new ThreeFormWords("тенге", "тенге", "тенге");

    private Formatter unknownFormatter = new Formatter(
            new AmountSpeller(noCurrency, null),
            new MessageFormat("{0,number,0.##}"),
            new MessageFormat("{0,number,0.##}"),
            new MessageFormat("{0,number,0.##}"));

    /**
     * The 0.## pattern keeps at most two fraction digits and drops trailing zeros, so 12.50
     * renders as 12,5 or 12.5 depending on the default locale's separator. A non-breaking space
     * then keeps the unit on the same line.
     */
    private Formatter rubFormatter = new Formatter(
            new AmountSpeller(rubles, kopecks),
            new MessageFormat("{0,number,0.##}\u00A0руб"),
            new MessageFormat("{0,number,0.##}\u00A0р"),
            new MessageFormat("{0,number,0.##}"));

    private Formatter uahFormatter = new Formatter(
            new AmountSpeller(hryvnias, kopecks),
            new MessageFormat("{0,number,0.##}\u00A0грн"),
            new MessageFormat("{0,number,0.##}\u00A0\u20B4"),
            new MessageFormat("{0,number,0.##}"));

    /**
     * Unlike the other patterns, 0.00 always prints two fraction digits, so 12.5 renders as 12,50
     * or 12.50.
     */
    private Formatter bynFormatter = new Formatter(
            new AmountSpeller(rubles, kopecks),
            new MessageFormat("{0,number,0.00}\u00A0руб"),
            new MessageFormat("{0,number,0.00}\u00A0Р"),
            new MessageFormat("{0,number,0.00}"));

    private Formatter kztFormatter = new Formatter(
            new AmountSpeller(tenge, null),
            new MessageFormat("{0,number,0.##}\u00A0тг"),
            new MessageFormat("{0,number,0.##}\u00A0Т"),
            new MessageFormat("{0,number,0.##}"));

    /**
     * Field initializers run in textual order, so this map must stay below the formatter fields or
     * it would store nulls.
     */
    Map<CurrencyCode, Formatter> formattersByCurrency = new HashMap<CurrencyCode, Formatter>() {{
        put(CurrencyCode.UNKNOWN, unknownFormatter);
        put(CurrencyCode.RUB, rubFormatter);
        put(CurrencyCode.UAH, uahFormatter);
        put(CurrencyCode.BYN, bynFormatter);
        put(CurrencyCode.KZT, kztFormatter);
    }};


    @Override
    public CurrencyFormatter formatterFor(CurrencyCode currencyCode) {
        Formatter result = formattersByCurrency.get(currencyCode);
        // Unmapped codes, and null, fall back to the unknown formatter rather than returning null.
        return result == null ? unknownFormatter : result;
    }

    @Override
    public String getLanguageCode() {
        return "ru";
    }

    static class Formatter implements CurrencyFormatter {

        public final AmountSpeller speller;
        public final MessageFormat fullFormat;
        public final MessageFormat shortFormat;

        Formatter(AmountSpeller speller, MessageFormat fullFormat, MessageFormat shortFormat, MessageFormat unknownFormat) {
            this.speller = speller;
            this.fullFormat = fullFormat;
            this.shortFormat = shortFormat;
        }

        @Override
        public String formatFull(Object amount) {
            // MessageFormat's number subformat needs a Number argument; any other object makes
            // format throw IllegalArgumentException.
            return fullFormat.format(new Object[]{amount});
        }

        @Override
        public List<String> spell(BigDecimal amount) {
            return speller.spell(amount);
        }

        @Override
        public String formatShort(Object amount) {
            return shortFormat.format(new Object[]{amount});
        }
    }
}
