package rhen.taxiandroid.system.tariffparse

import java.math.BigDecimal

import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.Tarificator

/**
 * Reads a tarificator from the older text form, where it stands as one field of a trip or tariff
 * record (so it is separated by "|", as ";" and ":" separate the records around it). The fields
 * come in constructor order:
 * idx|name|costkm|costidle|costposad|mincost|ratio|minSpeed|maxFreeStandTime|taxCaption|
 * estimKoeff|costChangeRoute|timeMoveCost|timeFreeWaiting[|costWaiting].
 * A missing or unreadable field throws; a missing costWaiting is zero.
 */
object TarificatorParser {

    fun parseTarificator(s: String): Tarificator {
        val f = PacketPrefsCommon.split(s, "|")
        // Fields 0, 8 and 13 are integers, 1 and 9 text, the rest BigDecimal; a 15th field, when
        // present, is costWaiting, and any fields after it are ignored.
        return Tarificator(f[0].toInt(), f[1], BigDecimal(f[2]), BigDecimal(f[3]), BigDecimal(f[4]),
                BigDecimal(f[5]), BigDecimal(f[6]), BigDecimal(f[7]), f[8].toInt(), f[9], BigDecimal(f[10]),
                BigDecimal(f[11]), BigDecimal(f[12]), f[13].toInt(), if (f.size > 14) BigDecimal(f[14]) else BigDecimal.ZERO)
    }
}
