/*
 * Answers a cancel request with a success flag and a message, both held by
 * AbstractPacketSimpleResponse and read from keys s and m.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketCancelOrderResponse(isSuccessful: Boolean, message: String) :
        AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun toString(): String {
        return "PacketCancelOrderResponse [message=$message, successful=$isSuccessful]"
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketCancelOrderResponse {
            val wrapper = getMapDataWrapper(in_)
            // A missing flag counts as failure, and a missing message yields a fixed error text.
            val isSuccessful = wrapper.getBool("s", false)
            val message = wrapper.getString("m", "APSR Ошибка")
            return PacketCancelOrderResponse(isSuccessful, message)
        }
    }
}
