/*
 * Carries one OrderRecord as a packet: writing hands it to OrderRecord.write and reading to
 * OrderRecord.read, both at index 0, so the two directions stay symmetric.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketOrderInfo(val orderRecord: OrderRecord) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        orderRecord.write(out_, 0)
    }

    companion object {
        fun of(in_: DataInputStream): PacketOrderInfo {
            val out = getMapDataWrapper(in_)
            return PacketOrderInfo(OrderRecord.read(out, 0))
        }

    }
}
