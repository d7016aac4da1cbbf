/*
 * Pairs an order cost with its cost type and moves both through a MapDataWrapper, under keys
 * suffixed with the index.
 */
package rhen.taxiandroid.protocol

import java.math.BigDecimal

data class OrderCostRecord(
    val cost: BigDecimal = BigDecimal.ZERO,
    val orderCostType: OrderCostType = OrderCostType.UNKNOWN
) {
    companion object {
        fun read(content: MapDataWrapper, index: Int): OrderCostRecord =
            OrderCostRecord(
                content.getBigDecimal("ordercost" + index, BigDecimal.ZERO),
                OrderCostType.valueOf(content.getString("ordercosttype" + index, "UNKNOWN"))
            )

        fun write(content: MapDataWrapper, index: Int, or: OrderCostRecord) {
            content.putBigDecimal("ordercost" + index, or.cost)
            // The enum name is stored so valueOf in read can parse it.
            content.putString("ordercosttype" + index, or.orderCostType.name)
        }
    }
}
