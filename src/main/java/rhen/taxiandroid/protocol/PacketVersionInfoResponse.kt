/*
 * Decodes the reply to the version-info request, which is a success flag plus a message taken from
 * the stream's key-value map.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketVersionInfoResponse(
        successful: Boolean, message: String)
    : AbstractPacketSimpleResponse(successful, message) {

    override fun toString(): String {
        return "PacketVersionInfoResponse [message=" + message + ", successful=" + isSuccessful + "]"
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketVersionInfoResponse {
            val d = getMapDataWrapper(in_)
            // A missing flag reads as failure, and a missing message as a fixed error text.
            val successful = d.getBool("s", false)
            val message = d.getString("m", "APSR Ошибка")
            return PacketVersionInfoResponse(successful, message)
        }
    }
}
