/*
 * Carries a client's request to confirm a reserved order, with the order index and wait time kept
 * by AbstractPacketTakeOrder.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Клиент - диспетчеру
 *
 * Взять предварительный заказ
 */
class PacketConfirmReservOrderRequest(orderIdx: Int, waitTime: Byte) : AbstractPacketTakeOrder(orderIdx, waitTime) {

    override fun toString(): String {
        return ("PacketConfirmReservOrderRequest [orderIdx=" + orderIdx + ", waitTime=" + waitTime + "]")
    }

    companion object {
        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketConfirmReservOrderRequest {
            val tmp = AbstractPacketUniversal.getMapDataWrapper(`in`);
            // A missing o gives -1. The w value is read as Int and narrowed to Byte, so 200
            // becomes -56.
            return PacketConfirmReservOrderRequest(tmp.getInt("o", -1), tmp.getInt("w", 0).toByte())
        }
    }
}
