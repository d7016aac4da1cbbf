/*
 * Decodes the dispatcher's reply to a client state change. Its only data are the success flag and
 * message kept by AbstractPacketSimpleResponse, read from a key-value map taken off the stream.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Диспетчер - клиенту
 *
 * Ответ на изменение состояния клиента
 *
 */
class PacketClientStateChangedResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun toString(): String {
        return "PacketClientStateChangedResponse [message=" + message + ", successful=" + isSuccessful + "]"
    }

    companion object {
        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketClientStateChangedResponse {
            val tmp = AbstractPacketUniversal.getMapDataWrapper(`in`);
            // Absent keys mean failure with a fixed error text.
            return PacketClientStateChangedResponse(tmp.getBool("s", false), tmp.getString("m", "APSR Ошибка"))
        }
    }
}
