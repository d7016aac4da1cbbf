/*
 * Gives the word form that agrees with a count in a grammatical case.
 */
package app.currency.format.ru;

public interface Inflection {
    String inflect(int number, GrammaticalCase forCase);
}
