/*
 * Reads a take-reserved-order request, made of an order index and a wait time, from a stream. It
 * decodes exactly like PacketTakeFreeOrderRequest, and its toString prints no waitTime.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketTakeReservOrderRequest(orderIdx: Int, waitTime: Byte) : AbstractPacketTakeOrder(orderIdx, waitTime) {
	override fun toString(): String {
		return "PacketTakeReservOrderRequest [orderIdx=${this.orderIdx}]"
	}

	companion object {
		@Throws(IOException::class)
		fun of(in_: DataInputStream): PacketTakeReservOrderRequest {
			val mapDataWrapper: MapDataWrapper = AbstractPacketUniversal.Companion.getMapDataWrapper(in_)
			val orderIdx: Int = mapDataWrapper.getInt("o", -1)
			// toByte keeps the low 8 bits, so a wait of 130 reads as -126.
			val waitTime: Byte = mapDataWrapper.getInt("w", 0).toByte()
			return PacketTakeReservOrderRequest(orderIdx, waitTime)
		}
	}
}
