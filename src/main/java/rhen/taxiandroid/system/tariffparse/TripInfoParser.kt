package rhen.taxiandroid.system.tariffparse

import java.math.BigDecimal
import java.util.Calendar
import java.util.Vector

import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.TripMInfo

object TripInfoParser {

    /**
     * Any exception aborts the whole list: records parsed so far are returned and the rest,
     * including the failing record, are dropped.
     */
    fun parseTripList(tripMList: String): Vector<TripMInfo> {
        val tmiVector = Vector<TripMInfo>()
        try {
            val tripsStr = PacketPrefsCommon.split(tripMList, ":")
            // Input of zero or one character yields an empty list even though the split has
            // already run.
            if (tripMList.length <= 1) {
                return tmiVector
            }
            var i = 0
            val j = tripsStr.size - 1
            if (i <= j) {
                while (true) {
                    var bufer = tripsStr[i]
                    val tripStr = PacketPrefsCommon.split(bufer, ";")
                    // Fields 0 to 9 are required; a bad or missing one ends parsing at this
                    // record.
                    val i2 = tripStr[0].toInt()
                    val v = BigDecimal(tripStr[1])
                    val d1 = tripStr[2].toDouble()
                    val d2 = tripStr[3].toDouble()
                    val d3 = tripStr[4].toLong()
                    val d4 = tripStr[5].toLong()
                    val trf = TarificatorParser.parseTarificator(tripStr[6])
                    // both dates fall back to the same current moment
                    val currDate = Calendar.getInstance().time
                    var t1 = currDate
                    try {
                        t1 = PacketPrefsCommon.stringToDate(tripStr[7])
                    } catch (e: Exception) {
                    }
                    var t2 = currDate
                    try {
                        t2 = PacketPrefsCommon.stringToDate(tripStr[8])
                    } catch (e: Exception) {
                    }
                    // Fields 10 to 13 are optional and keep their defaults (-1, 1, 0, 0) when
                    // absent or not numeric.
                    val clientID = tripStr[9].toLong()
                    var clientBusy = -1
                    try {
                        clientBusy = tripStr[10].toInt()
                    } catch (e: Exception) {
                    }
                    var clientRating = 1
                    try {
                        clientRating = tripStr[11].toInt()
                    } catch (e: Exception) {
                    }
                    var clientStatus = 0
                    try {
                        clientStatus = tripStr[12].toInt()
                    } catch (e: Exception) {
                    }
                    var rollTripID: Long = 0
                    try {
                        // Parsed as Int first, so a value beyond Int range falls back to 0 rather
                        // than being read as a Long.
                        rollTripID = tripStr[13].toInt().toLong()
                    } catch (e: Exception) {
                    }
                    val tmi = TripMInfo(i2, v, d1, d2, d3, d4, trf, t1, t2,
                            clientID, clientBusy, clientRating, clientStatus, rollTripID, 0)
                    tmiVector.addElement(tmi)
                    // Checked before the increment so the last index is processed exactly once.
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
