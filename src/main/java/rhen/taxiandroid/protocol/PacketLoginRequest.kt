/*
 * Encodes a login request as named map entries through MapDataWrapper rather than as positional
 * fields. writeUniversalInternal stores each property under a string key, and of reads the same
 * keys back, substituting defaults for absent ones. The key strings therefore have to match
 * exactly on both sides. The tracked app list has no list entry of its own and is flattened into a
 * count plus numbered keys.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketLoginRequest(
        var pozivnoy: Int,
        var version: String,
        var mtEvent: String,
        var sessionkey: String,
        var isNeedOpenSmena: Boolean,
        val protocolVersion: Int,
        val foundTrackedApps: List<String>)
    : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt(PROTOCOL_VERSION, protocolVersion)
        out_.putInt(POZIVNOY, pozivnoy)
        out_.putString(VERSION, version)
        out_.putString(MT_EVENT, mtEvent)
        out_.putBool(NEED_OPEN_SMENA, isNeedOpenSmena)
        out_.putString(SESSION_KEY, sessionkey)
        // The list is stored as its size under pkgc followed by one entry per item, starting at 1:
        // for two apps this gives pkgc=2, pkgn1 and pkgn2.
        out_.putInt(PROP_PACKAGE_CNT, foundTrackedApps.size)
        var i = 1
        for (pkg in foundTrackedApps) {
            out_.putString(PROP_PACKAGE_NAME + i, pkg)
            ++i
        }
    }

    companion object {
        private const val PROTOCOL_VERSION = "protocolVersion"
        private const val POZIVNOY = "pozivnoy"
        /**
         * The key text is used as it stands by both write and read, so changing it would stop
         * existing peers from finding the version.
         */
        private const val VERSION = "verion"
        private const val MT_EVENT = "mtEvent"
        private const val NEED_OPEN_SMENA = "needOpenSmena"
        private const val SESSION_KEY = "sessionKey"
        private const val PROP_PACKAGE_CNT = "pkgc"
        private const val PROP_PACKAGE_NAME = "pkgn"

        fun of(in_: DataInputStream): PacketLoginRequest {
            val mapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(in_)
            // -1 is the value used when the map carries no protocol version.
            val protocolVerion = mapDataWrapper.getInt(PROTOCOL_VERSION, -1)
            val pozivnoy = mapDataWrapper.getInt(POZIVNOY, 0)
            val version = mapDataWrapper.getString(VERSION, "")
            val mtEvent = mapDataWrapper.getString(MT_EVENT, "nop")
            val isNeedOpenSmena = mapDataWrapper.getBool(NEED_OPEN_SMENA, false)
            val sessionKey = mapDataWrapper.getString(SESSION_KEY, "")
            val foundTrackedApps = ArrayList<String>()
            val pkgCount = mapDataWrapper.getInt(PROP_PACKAGE_CNT, 0)
            // The range 1..pkgCount is empty for a count of 0 or below, so a missing count yields
            // an empty list. A missing numbered key adds an empty string instead.
            for (i in 1..pkgCount) {
                foundTrackedApps.add(mapDataWrapper.getString(PROP_PACKAGE_NAME + i, ""))
            }
            return PacketLoginRequest(pozivnoy, version, mtEvent, sessionKey, isNeedOpenSmena, protocolVerion, foundTrackedApps)
        }
    }
}
