/*
 * Decodes a packed trip-list string into TripMInfo records: trips are separated by ':' and each
 * trip's fields by ';', with field 6 handed to TarificatorParser. Required fields throw on bad
 * input, while optional fields fall back to defaults. An exception anywhere stops the loop and
 * returns the trips parsed so far.
 */
package rhen.taxiandroid.system.tariffparse

import java.math.BigDecimal
import java.util.Calendar
import java.util.Vector

import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.TripMInfo

object TripInfoParser {

    fun parseTripList(tripMList: String): Vector<TripMInfo> {
        val tmiVector = Vector<TripMInfo>()
        try {
            val tripsStr = PacketPrefsCommon.split(tripMList, ":")
            // An input of zero or one character yields an empty vector.
            if (tripMList.length <= 1) {
                return tmiVector
            }
            var i = 0
            val j = tripsStr.size - 1
            if (i <= j) {
                // Visits every piece from index 0 to the last, breaking right after the last trip
                // is added.
                while (true) {
                    val tripStr = PacketPrefsCommon.split(tripsStr[i], ";")
                    // Fields 0–6 and 9 are mandatory: a missing or unparsable value throws, so
                    // parsing ends and only the earlier trips are kept.
                    val orderId = tripStr[0].toInt()
                    val cost = BigDecimal(tripStr[1])
                    val distKoef = tripStr[2].toDouble()
                    val allDistKoef = tripStr[3].toDouble()
                    val idlePeriodMS = tripStr[4].toLong()
                    val timeTrip = tripStr[5].toLong()
                    val tarificator = TarificatorParser.parseTarificator(tripStr[6])
                    // both dates fall back to the same current moment
                    val currDate = Calendar.getInstance().time
                    var startTime = currDate
                    try {
                        startTime = PacketPrefsCommon.stringToDate(tripStr[7])
                    } catch (e: Exception) {
                    }
                    var endTime = currDate
                    try {
                        endTime = PacketPrefsCommon.stringToDate(tripStr[8])
                    } catch (e: Exception) {
                    }
                    val freeStand = tripStr[9].toLong()
                    // Fields 10–13 are optional; when absent or non-numeric they default to -1, 1,
                    // 0 and 0 respectively.
                    var idTariffCond = -1
                    try {
                        idTariffCond = tripStr[10].toInt()
                    } catch (e: Exception) {
                    }
                    var groupcost = 1
                    try {
                        groupcost = tripStr[11].toInt()
                    } catch (e: Exception) {
                    }
                    var routenum = 0
                    try {
                        routenum = tripStr[12].toInt()
                    } catch (e: Exception) {
                    }
                    var timemove: Long = 0
                    try {
                        // The value is parsed as Int and then widened, so a number outside the Int
                        // range falls back to 0.
                        timemove = tripStr[13].toInt().toLong()
                    } catch (e: Exception) {
                    }
                    val tmi = TripMInfo(orderId, cost, distKoef, allDistKoef, idlePeriodMS, timeTrip, tarificator, startTime, endTime,
                            freeStand, idTariffCond, groupcost, routenum, timemove, 0)
                    tmiVector.addElement(tmi)
                    if (i == j) {
                        break
                    }
                    ++i
                }
            }
        } catch (e: Exception) {
        }
        return tmiVector
    }
}
