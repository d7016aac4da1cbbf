/*
 * Supplies a currency formatter for each currency code, plus its own language code.
 */
package app.currency.format;

public interface Language {
    CurrencyFormatter formatterFor(CurrencyCode currencyCode);

    String getLanguageCode();
}
