package app.currency.format.ru;

public abstract class PluralRules implements Inflection {

    enum PluralCategory {ONE, FOUR, FIVE}

    protected PluralCategory pluralCategory(int theNumber) {

        // A tens digit of 1 forces FIVE: 11 and 112 give
        // FIVE, 21 gives ONE, 24 gives FOUR, 25 gives FIVE.
        int lastDigit = theNumber % 10;
        int tensDigit = theNumber % 100 / 10;
        if (tensDigit == 1) {
            return PluralCategory.FIVE;
        } else if (lastDigit == 1) {
            return PluralCategory.ONE;
        } else if (lastDigit == 2 || lastDigit == 3 || lastDigit == 4) {
            return PluralCategory.FOUR;
        } else {
            return PluralCategory.FIVE;
        }
    }
}
