package app.currency.format.ru;

public abstract class PluralRules implements Inflection {

    enum PluralCategory {ONE, FOUR, FIVE}

    protected PluralCategory pluralCategory(int theNumber) {

        // j is the last digit, k the tens digit. A tens digit of 1 forces FIVE: 11 and 112 give
        // FIVE, 21 gives ONE, 24 gives FOUR, 25 gives FIVE.
        int j = theNumber % 10;
        int k = theNumber % 100 / 10;
        if (k == 1) {
            return PluralCategory.FIVE;
        } else if (j == 1) {
            return PluralCategory.ONE;
        } else if (j == 2 || j == 3 || j == 4) {
            return PluralCategory.FOUR;
        } else {
            return PluralCategory.FIVE;
        }
    }
}
