/*
 * Decodes the dispatcher's answer to a reserved order confirmation into the success flag and
 * message kept by AbstractPacketSimpleResponse.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Диспетчер - клиенту
 *
 * Ответ на подтверждение предварительного заказа
 *
 */
class PacketConfirmReservOrderResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun toString(): String {
        return "PacketConfirmReservOrderResponse [message=" + message + ", successful=" + isSuccessful + "]"
    }

    companion object {
        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketConfirmReservOrderResponse {
            val tmp = AbstractPacketUniversal.getMapDataWrapper(`in`);
            // A map without s never reads as success, and without m a fixed error text is used.
            return PacketConfirmReservOrderResponse(tmp.getBool("s", false), tmp.getString("m", "APSR Ошибка"))
        }
    }
}
