/*
 * Carries the dispatcher's session reply: a return code, a session key, and lists of vehicles,
 * drivers and tracked app package names. writeUniversalInternal flattens each list into the
 * key-value map as a count key followed by entries numbered from 1, with VehicleInfo and
 * DriverInfo writing and reading their own indexed fields. of walks the same counts in the same
 * order, so both sides must agree on keys and on 1-based numbering or lists decode empty or
 * shifted.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Диспетчер - клиенту
 *
 * Данные сессии
 *
 */
data class PacketCreateSessionResponse(
    val retcode: Int,
    val sessionkey: String,
    val vehicles: MutableList<VehicleInfo> = mutableListOf(),
    val drivers: MutableList<DriverInfo> = mutableListOf(),
    val trackedApps: MutableList<String>
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("retcode", retcode)
        out_.putString("sessionkey", sessionkey)
        out_.putInt("vehiclesCnt", vehicles.size)
        // Numbering starts at 1 to match the 1..count loops in of, so three vehicles go out as
        // indices 1, 2, 3 after vehiclesCnt=3.
        var i = 1
        for (vinfo in vehicles) {
            VehicleInfo.write(out_, i++, vinfo)
        }
        out_.putInt("driversCnt", drivers.size)
        i = 1
        for (dinfo in drivers) {
            DriverInfo.write(out_, i++, dinfo)
        }
        out_.putInt(PROP_PACKAGE_CNT, trackedApps.size)
        i = 1
        for (pkgName in trackedApps) {
            // Package names land under pkgn plus the index, e.g. pkgn1, pkgn2, with the total
            // under pkgc.
            out_.putString(PROP_PACKAGE_NAME + i++, pkgName)
        }
    }

    companion object {
        /**
         * Values for retcode; a missing retcode reads as 0, which equals RETCODE_UNKNOWN.
         */
        const val RETCODE_UNKNOWN = 0
        const val RETCODE_OK = 1
        const val RETCODE_WRONG_POZ_PSW = 2
        const val RETCODE_WRONG_PINCODE = 3
        const val RETCODE_NEED_AUTH = 4
        const val RETCODE_OTHER_ERR = 5

        private const val PROP_PACKAGE_NAME = "pkgn"
        private const val PROP_PACKAGE_CNT = "pkgc"

        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketCreateSessionResponse {
            val mw = AbstractPacketUniversal.getMapDataWrapper(`in`);
            val retcode = mw.getInt("retcode", 0)
            val sessionkey = mw.getString("sessionkey", "")
            val vehicles = mutableListOf<VehicleInfo>()
            val vehiclesCnt = mw.getInt("vehiclesCnt", 0)
            // A missing or zero count gives an empty range, so the list stays empty.
            for (a in 1..vehiclesCnt) {
                vehicles.add(VehicleInfo.read(mw, a))
            }
            val drivers = mutableListOf<DriverInfo>()
            val driversCnt = mw.getInt("driversCnt", 0)
            for (a in 1..driversCnt) {
                drivers.add(DriverInfo.read(mw, a))
            }
            val trackedApps = mutableListOf<String>()
            val pkgCnt = mw.getInt(PROP_PACKAGE_CNT, 0)
            for (a in 1..pkgCnt) {
                trackedApps.add(mw.getString(PROP_PACKAGE_NAME + a, ""))
            }
            return PacketCreateSessionResponse(
                retcode,
                sessionkey,
                vehicles,
                drivers,
                trackedApps
            )
        }
    }
}
