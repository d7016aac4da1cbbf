/*
 * Base for packets that carry an order list. The count goes under "countOrd", then each order is
 * written with its zero-based position.
 */
package rhen.taxiandroid.protocol

abstract class AbstractPacketListOrders(val orders: List<OrderRecord>) : AbstractPacketUniversal() {

    override fun toString(): String {
        return "AbstractPacketListOrders [orders=" + orders + "]"
    }

    override fun writeUniversalInternal(content: MapDataWrapper) {
        content.putInt("countOrd", orders.size)
        var i = 0
        for (j in orders) {
            j.write(content, i++)
        }
    }

}
