/*
 * Grammatical cases an Inflection can be asked for; VINITEL selects the separate singular form in
 * FourFormWords.
 */
package app.currency.format.ru;

public enum GrammaticalCase {
    IMENITEL, VINITEL
}
