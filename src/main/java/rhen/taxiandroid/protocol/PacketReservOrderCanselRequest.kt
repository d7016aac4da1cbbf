/*
 * Carries only the order index and wait time inherited from AbstractPacketTakeOrder; of reads them
 * from "o", which defaults to -1, and "w", which defaults to 0 and is narrowed to a byte.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketReservOrderCanselRequest(orderIdx: Int, waitTime: Byte) :
    AbstractPacketTakeOrder(orderIdx, waitTime) {
    override fun toString(): String {
        return "PacketReservOrderCanselRequest [orderIdx=$orderIdx]"
    }

    companion object {
        fun of(in_: DataInputStream): PacketReservOrderCanselRequest {
            val out = getMapDataWrapper(in_)

            return PacketReservOrderCanselRequest(
                out.getInt("o", -1),
                out.getInt("w", 0).toByte()
            )
        }
    }
}
