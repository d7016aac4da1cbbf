package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketListHistoryOrderResponse(orders: List<OrderRecord> = arrayListOf())
    : AbstractPacketListOrders(orders) {

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketListHistoryOrderResponse {
            val inMap = getMapDataWrapper(in_)
            // An absent countOrd key yields 0, giving an empty list.
            val countOrd = inMap.getInt("countOrd", 0)
            val orders = arrayListOf<OrderRecord>()
            for (i in 0..<countOrd) {
                orders.add(OrderRecord.read(inMap, i))
            }
            return PacketListHistoryOrderResponse(orders)
        }
    }

    override fun toString(): String {
        return "PacketListHistoryOrderResponse [orders=$orders]"
    }

}
