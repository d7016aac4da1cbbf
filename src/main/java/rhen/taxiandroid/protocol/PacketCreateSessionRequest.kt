/*
 * Holds the login fields a client sends to open a session. writeUniversalInternal puts them under
 * short keys and of reads the same keys back, so a key changed on one side quietly falls back to
 * its default on the other.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Клиент - диспетчеру
 *
 * Создание сессии
 *
 */
data class PacketCreateSessionRequest(
    val pozyvnoi: Int,
    val password: String,
    val vehicleid: Int, //Id Машины
    val driverid: Int,  //Id Водителя
    val pincode: String
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("poz", pozyvnoi)
        out_.putString("password", password)
        out_.putInt("vehicleid", vehicleid)
        out_.putInt("driverid", driverid)
        out_.putString("pincode", pincode)
    }

    companion object {
        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketCreateSessionRequest {
            val tmp = AbstractPacketUniversal.getMapDataWrapper(`in`);
            // Absent keys become 0 or empty, except pincode, which defaults to "0".
            return PacketCreateSessionRequest(tmp.getInt("poz", 0),
                tmp.getString("password", ""),
                tmp.getInt("vehicleid", 0),
                tmp.getInt("driverid", 0),
                tmp.getString("pincode", "0")
            )
        }
    }
}
