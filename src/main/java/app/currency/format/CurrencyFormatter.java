/*
 * Formats an amount as full or short text, or spells it out in words.
 */
package app.currency.format;

import java.math.BigDecimal;
import java.util.List;

public interface CurrencyFormatter {
    String formatFull(Object amount);
    String formatShort(Object amount);

    List<String> spell(BigDecimal amount);
}
