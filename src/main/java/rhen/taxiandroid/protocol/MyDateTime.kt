/*
 * Converts a Date to and from the decimal string of its epoch milliseconds; for example, 1000
 * becomes "1000" and back.
 */
package rhen.taxiandroid.protocol

import java.util.Date

object MyDateTime {
    fun parseDateToString(datetime: Date): String {
        return datetime.time.toString()
    }

    fun parseToDate(dateAsString: String): Date {
        // toLong throws on non-numeric text.
        return Date(dateAsString.toLong())
    }

    private fun fillStrZero(number: Int): String {
        val numberStr = number.toString()

        // Pads one digit: 7 becomes "07".
        return if (numberStr.length == 1)
            "0$numberStr"
        else
            numberStr
    }
}
