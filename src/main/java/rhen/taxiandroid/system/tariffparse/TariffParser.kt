package rhen.taxiandroid.system.tariffparse

import java.math.BigDecimal

import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * Reads a tariff saved in the older text form, the fallback when a saved tariff is not JSON.
 * Like the trip list that TripInfoParser reads, records are separated by ":" and fields by ";":
 * the first record is the tariff, idx;name;baseRound;finishRound;startSum;notCalcWithOutGps
 * ("1" is true), and each further record is one condition,
 * idx;tarificator;priority;fromkm;fromtime;groupCost;routeNum, with the tarificator in
 * TarificatorParser's form. The text form holds no GPS grid, districts or time limits.
 */
object TariffParser {

    /**
     * Null when the text is empty or not a tariff in this form; it never throws, because the
     * callers use it inside their own error handling.
     */
    fun parseTariff(s: String?): TaxometrTariff? {
        if (s.isNullOrEmpty())
            return null
        return try {
            // Records are split first, then each record into its fields, so ";" never ends a
            // record.
            val records = PacketPrefsCommon.split(s, ":")
            val t = PacketPrefsCommon.split(records[0], ";")
            // Every record after the first is a condition; a tariff with no conditions gets an
            // empty list.
            val conds = records.drop(1).map {
                val c = PacketPrefsCommon.split(it, ";")
                // A record with fewer than seven fields or a bad number throws here, which makes
                // the whole tariff null.
                TariffCond(c[0].toInt(), TarificatorParser.parseTarificator(c[1]), c[2].toInt(), c[3].toDouble(),
                        c[4].toDouble(), null, null, c[5].toInt(), c[6].toInt())
            }
            // Amounts are built from the text as BigDecimal, so "0.10" keeps its scale of 2.
            TaxometrTariff(t[0].toInt(), t[1], conds, baseRound = BigDecimal(t[2]), finishRound = BigDecimal(t[3]),
                    startSum = BigDecimal(t[4]), notCalcWithOutGps = t[5] == "1")
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The text whose UTF-8 bytes are written as hex digit pairs; "" when s is null or not hex.
     */
    fun decodeHex(s: String?): String {
        // An odd length cannot be read as pairs of hex digits.
        if (s == null || s.length % 2 != 0)
            return ""
        return try {
            // Each pair is one byte: "4142" gives 0x41 0x42, the text "AB". Malformed UTF-8 is
            // replaced with U+FFFD rather than failing.
            String(ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }, Charsets.UTF_8)
        } catch (e: NumberFormatException) {
            ""
        }
    }
}
