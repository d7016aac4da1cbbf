/*
 * Spells a non-negative decimal amount as words. It splits the amount into whole units and
 * hundredths, then spells each part with its own inflected unit word through NumberSpeller, using
 * the IMENITEL case.
 */
package app.currency.format.ru;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class AmountSpeller {

    private final Inflection wholeUnits;
    private final Inflection fractionUnits;

    public AmountSpeller(Inflection wholeUnits, Inflection fractionUnits) {
        this.wholeUnits = wholeUnits;
        this.fractionUnits = fractionUnits;
    }

    public List<String> spell(BigDecimal theAmount) {
        if (theAmount.signum() < 0) {
            throw new IllegalArgumentException("theMoney should not be negative");
        }

        List<String> result = new ArrayList<String>();

        GrammaticalCase nameCase = GrammaticalCase.IMENITEL;

        int ruble = theAmount.intValue();
        // Whole part is truncated and the fraction rounded to the nearest cent; 2.5 gives 2 and
        // 50, 1.999 gives 2 and 0.
        int cents = (int) Math.round((theAmount.doubleValue() - ruble) * 100);
        // Rounding can reach a full hundred, which is carried into the whole part.
        if (cents == 100) { ruble++; cents = 0; }
        boolean rublePositive = ruble > 0;
        // Without fraction units the hundredths are dropped, so 0.5 with none spells zero whole
        // units.
        boolean centsPositive = fractionUnits != null && cents != 0;
        // Zero whole units are spelled only when nothing else would be, so 0 gives zero units but
        // 0.5 with fraction units gives only hundredths.
        boolean spellZeroRubles = !(rublePositive || centsPositive);

        if (rublePositive || spellZeroRubles)
            result.addAll(NumberSpeller.spell(ruble, wholeUnits, nameCase));
        if (centsPositive)
            result.addAll(NumberSpeller.spell(cents, fractionUnits, nameCase));

        return result;
    }
}
