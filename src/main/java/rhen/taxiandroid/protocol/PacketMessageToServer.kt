/*
 * Carries a client-to-server text message with a pozivnoy and an isForDisp flag under keys m, p
 * and d, read back by of with defaults.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketMessageToServer(
        val message: String,
        val pozivnoy: Int,
        val isForDisp: Boolean
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString("m", message)
        out_.putInt("p", pozivnoy)
        out_.putBool("d", isForDisp)
    }

    companion object {
        fun of(in_: DataInputStream): PacketMessageToServer {
            val mapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(in_)
            // On absent keys the defaults are placeholder text, pozivnoy -1 and isForDisp true, so
            // a map lacking d decodes with the flag set.
            val message = mapDataWrapper.getString("m", "PMS Error")
            val pozivnoy = mapDataWrapper.getInt("p", -1)
            val isForDisp = mapDataWrapper.getBool("d", true)
            return PacketMessageToServer(message, pozivnoy, isForDisp)
        }
    }
}
