/*
 * Reads a take-free-order request, made of an order index and a wait time, from a stream through
 * the shared map decoding.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketTakeFreeOrderRequest(orderIdx: Int, waitTime: Byte) : AbstractPacketTakeOrder(orderIdx, waitTime) {
	override fun toString(): String {
		return "PacketTakeFreeOrderRequest [orderIdx=${this.orderIdx}, waitTime=${this.waitTime}]"
	}

	companion object {
		@Throws(IOException::class)
		fun of(in_: DataInputStream): PacketTakeFreeOrderRequest {
			val mapDataWrapper: MapDataWrapper = AbstractPacketUniversal.Companion.getMapDataWrapper(in_)
			// A missing "o" gives -1.
			val orderIdx: Int = mapDataWrapper.getInt("o", -1)
			// The Int is narrowed with toByte, which keeps only the low 8 bits: 300 becomes 44 and
			// 200 becomes -56.
			val waitTime: Byte = mapDataWrapper.getInt("w", 0).toByte()
			return PacketTakeFreeOrderRequest(orderIdx, waitTime)
		}
	}
}
