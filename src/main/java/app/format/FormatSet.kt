/*
 * Bundles the formatters a caller needs for one currency, all built once in the constructor.
 */
package app.format

import java.text.ChoiceFormat
import java.text.DecimalFormat
import java.text.Format
import java.text.MessageFormat
import java.text.SimpleDateFormat
import java.util.TimeZone

import app.currency.format.CurrencyCode
import app.currency.format.CurrencyFormatter
import app.currency.format.Localizations

class FormatSet {
    val amountFormat: Format
    val timeFormat: Format
    val choiceFormat: Format
    
    val currencyFormatter: CurrencyFormatter
    
    constructor(currency: CurrencyCode) {
        amountFormat = DecimalFormat("0.##")
        MessageFormat("{0,number,0.##}%")
        // Matches by range: values below 1 give the first label, 1 up to under 2 the second, and 2
        // and above the third.
        choiceFormat = ChoiceFormat("0#Наличными|1#По договору|2#Банковской картой")
        val format = SimpleDateFormat("HH:mm:ss")
        format.setTimeZone(TimeZone.getTimeZone("GMT+0"))
        timeFormat = format
        currencyFormatter = Localizations.current().formatterFor(currency)
    }
}
