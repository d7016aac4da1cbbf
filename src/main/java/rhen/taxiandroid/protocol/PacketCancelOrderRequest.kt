/*
 * Asks to cancel one order by id, stored under key orderId. The of function reads the id back,
 * giving 0 when the key is missing.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketCancelOrderRequest(val orderId: Int) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("orderId", orderId)
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketCancelOrderRequest {
            val wrapper = getMapDataWrapper(in_)
            val orderId = wrapper.getInt("orderId", 0);
            return PacketCancelOrderRequest(orderId)
        }
    }
}
