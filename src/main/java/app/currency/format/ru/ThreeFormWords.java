/*
 * Picks a word form by plural category alone and ignores the grammatical case, so 1 gives the one
 * form, 3 the few form and 11 the many form.
 */
package app.currency.format.ru;

public class ThreeFormWords extends PluralRules {
    final String oneForm;
    final String fewForm;
    final String manyForm;

    public ThreeFormWords(String one, String few, String many) {
        this.oneForm = one;
        this.fewForm = few;
        this.manyForm = many;
    }

    @Override
    public String inflect(int theNumber, GrammaticalCase forCase) {
        PluralCategory cat = pluralCategory(theNumber);
        switch (cat) {
            case ONE:
                return oneForm;
            case FOUR:
                return fewForm;
            case FIVE:
                return manyForm;
        }

        throw new IllegalStateException();
    }
}
