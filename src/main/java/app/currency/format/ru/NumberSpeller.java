package app.currency.format.ru;

import java.util.ArrayList;
import java.util.List;

/**
 * Spells a whole number in Russian words, one word a token, followed by its unit in the form the
 * number needs: "двадцать один рубль", "две копейки", "пять гривен". The last digit takes the
 * unit's gender: a unit whose singular ends in -а or -я (гривна, копейка, тысяча) is feminine and
 * gets "одна" ("одну" in VINITEL) and "две". An empty unit word adds no token.
 */
public class NumberSpeller {
    /**
     * Index 0 is empty so a zero digit adds no token. Indices 10 to 19 cover the teens, which are
     * not split into tens.
     */
    private static final String[] UNITS = {"", "один", "два", "три", "четыре", "пять", "шесть", "семь",
            "восемь", "девять", "десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать",
            "пятнадцать", "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать"};
    private static final String[] TENS = {"", "", "двадцать", "тридцать", "сорок", "пятьдесят",
            "шестьдесят", "семьдесят", "восемьдесят", "девяносто"};
    private static final String[] HUNDREDS = {"", "сто", "двести", "триста", "четыреста", "пятьсот",
            "шестьсот", "семьсот", "восемьсот", "девятьсот"};
    /**
     * Largest scale first. Each count is below 1000 because the larger scales were taken off
     * before it; an int holds at most 2 billions.
     */
    private static final int[] SCALES = {1000000000, 1000000, 1000};
    private static final Inflection[] SCALE_WORDS = {
            new ThreeFormWords("миллиард", "миллиарда", "миллиардов"),
            new ThreeFormWords("миллион", "миллиона", "миллионов"),
            new ThreeFormWords("тысяча", "тысячи", "тысяч")};

    public static List<String> spell(int number, Inflection units, GrammaticalCase forCase) {
        List<String> result = new ArrayList<String>();
        // Zero still goes through the steps below. Every count is 0, so only "ноль" and the unit's
        // form for 0 are added.
        if (number == 0)
            result.add("ноль");
        int rest = number;
        for (int i = 0; i < SCALES.length; i++) {
            int count = rest / SCALES[i];
            rest %= SCALES[i];
            if (count > 0) {
                // Scale words are always spelled in IMENITEL. Since тысяча is feminine, 2000
                // starts with "две".
                spellBelowThousand(result, count, SCALE_WORDS[i], GrammaticalCase.IMENITEL);
                result.add(SCALE_WORDS[i].inflect(count, GrammaticalCase.IMENITEL));
            }
        }
        spellBelowThousand(result, rest, units, forCase);
        // The unit is inflected for the whole number, not for the part below a thousand.
        add(result, units.inflect(number, forCase));
        return result;
    }

    private static void spellBelowThousand(List<String> result, int n, Inflection word, GrammaticalCase forCase) {
        String one = word.inflect(1, GrammaticalCase.IMENITEL);
        // Gender is read from the unit's IMENITEL form for 1, so forCase never changes it.
        boolean feminine = one.endsWith("а") || one.endsWith("я");
        add(result, HUNDREDS[n / 100]);
        int rest = n % 100;
        if (rest >= 20) {
            add(result, TENS[rest / 10]);
            rest %= 10;
        }
        if (feminine && rest == 1)
            result.add(forCase == GrammaticalCase.VINITEL ? "одну" : "одна");
        else if (feminine && rest == 2)
            result.add("две");
        else
            add(result, UNITS[rest]);
    }

    private static void add(List<String> result, String word) {
        // Skips the empty entries of UNITS, TENS and HUNDREDS and an empty unit word.
        if (!word.isEmpty())
            result.add(word);
    }
}
