package app.currency.format;

/**
 * The currencies that have their own formatter; any other code is UNKNOWN (a bare number).
 */
public enum CurrencyCode {
    UNKNOWN, RUB, UAH, BYN, KZT;

    /**
     * The currency of a code such as "RUB" (case and surrounding blanks ignored); null, empty or
     * unlisted codes give UNKNOWN.
     */
    public static CurrencyCode of(String code) {
        if (code != null) {
            for (CurrencyCode currency : values()) {
                // UNKNOWN is matched by name as well, so "unknown" gives UNKNOWN just as an
                // unlisted code does.
                if (currency.name().equalsIgnoreCase(code.trim()))
                    return currency;
            }
        }
        return UNKNOWN;
    }
}
