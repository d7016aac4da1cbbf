/*
 * Adds an accepted flag to the order-index and wait-time packet; writing lets the parent put its
 * fields first and then adds "ac", while of reads "o", "w" and "ac".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketPredlagResponse(
    orderIdx: Int,
    waitTime: Byte,
    val isAccepted: Boolean
) : AbstractPacketTakeOrder(orderIdx, waitTime) {
    override fun toString(): String {
        return "PacketPredlagResponse [accepted=$isAccepted, orderIdx=$orderIdx, waitTime=$waitTime]"
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        super.writeUniversalInternal(out_)
        out_.putBool("ac", isAccepted)
    }

    companion object {
        fun of(in_: DataInputStream): PacketPredlagResponse {
            val out = getMapDataWrapper(in_)
            return PacketPredlagResponse(
                out.getInt("o", -1),
                out.getInt("w", 0).toByte(),
                out.getBool("ac", false)
            )
        }

    }
}
