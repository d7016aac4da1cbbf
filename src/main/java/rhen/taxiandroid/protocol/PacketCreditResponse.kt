/*
 * Decodes the dispatcher's answer to an extra credit request into the success flag and message
 * kept by AbstractPacketSimpleResponse.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Диспетчер - клиенту
 *
 * Получение доп. кредита
 *
 */
class PacketCreditResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun toString(): String {
        return "PacketCreditResponse [message=" + message + ", successful=" + isSuccessful + "]"
    }

    companion object {
        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketCreditResponse {
            val tmp = AbstractPacketUniversal.getMapDataWrapper(`in`);
            // Without s the reply counts as a failure, and without m a fixed error text is used.
            return PacketCreditResponse(tmp.getBool("s", false), tmp.getString("m", "APSR Ошибка"))
        }
    }

}
