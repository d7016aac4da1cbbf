/*
 * Has the same layout as PacketOrderInfo, a single OrderRecord written and read at index 0, but it
 * is a separate packet type.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketOrderInfoAdd(val orderRecord: OrderRecord) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        orderRecord.write(out_, 0)
    }

    companion object {
        fun of(in_: DataInputStream): PacketOrderInfoAdd {
            val out = getMapDataWrapper(in_)
            return PacketOrderInfoAdd(OrderRecord.read(out, 0))
        }
    }
}
