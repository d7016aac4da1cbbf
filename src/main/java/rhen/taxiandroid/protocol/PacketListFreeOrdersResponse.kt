/*
 * Decodes a list of free orders from a map-style packet body: of reads the count under countOrd,
 * then one OrderRecord per index, and hands the list to AbstractPacketListOrders.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketListFreeOrdersResponse(orders: List<OrderRecord> = arrayListOf()) : AbstractPacketListOrders(orders) {

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketListFreeOrdersResponse {
            val inMap = getMapDataWrapper(in_)
            // An absent countOrd key gives 0, and a negative count gives an empty range, so no
            // orders are read.
            val countOrd = inMap.getInt("countOrd", 0)
            val orders = arrayListOf<OrderRecord>()
            for (i in 0..<countOrd) {
                orders.add(OrderRecord.read(inMap, i))
            }
            return PacketListFreeOrdersResponse(orders)
        }
    }

    override fun toString(): String {
        return "PacketListFreeOrdersResponse [orders=$orders]"
    }

}
