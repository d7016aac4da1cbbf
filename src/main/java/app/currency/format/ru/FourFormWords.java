/*
 * Picks one of four word forms for a count and case. IMENITEL chooses among the one, few and many
 * forms by plural category, while VINITEL swaps in a separate singular form for the ONE category.
 */
package app.currency.format.ru;

public class FourFormWords extends PluralRules {
    final String oneForm;
    final String fewForm;
    final String manyForm;

    /**
     * Returned only for VINITEL with the ONE category, so 21 in VINITEL gives this form while 22
     * still gives the few form.
     */
    final String oneAccusative;

    public FourFormWords(String one, String few, String many, String oneAccusative) {
        this.oneForm = one;
        this.fewForm = few;
        this.manyForm = many;
        this.oneAccusative = oneAccusative;
    }

    @Override
    public String inflect(int theNumber, GrammaticalCase forCase) {
        PluralCategory cat = pluralCategory(theNumber);
        switch (forCase) {
            case IMENITEL:
                switch (cat) {
                    case ONE:
                        return oneForm;
                    case FOUR:
                        return fewForm;
                    case FIVE:
                        return manyForm;
                }
            case VINITEL:
                switch (cat) {
                    case ONE:
                        return oneAccusative;
                    case FOUR:
                        return fewForm;
                    case FIVE:
                        return manyForm;
                }
        }

        throw new IllegalStateException();
    }
}
