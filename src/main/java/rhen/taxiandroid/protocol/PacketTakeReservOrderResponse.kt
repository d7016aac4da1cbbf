/*
 * Decodes the success flag and message of a take-reserved-order reply from a stream via the shared
 * map.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketTakeReservOrderResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {
	override fun toString(): String {
		return "PacketTakeReservOrderResponse [message=$message, successful=${this.isSuccessful}]"
	}

	companion object {
		@Throws(IOException::class)
		fun of(in_: DataInputStream): PacketTakeReservOrderResponse {
			val mapDataWrapper: MapDataWrapper = AbstractPacketUniversal.Companion.getMapDataWrapper(in_)
			// A missing "s" reads as false and a missing "m" as the fixed error text, so an empty
			// map decodes to a failed response carrying that text.
			val success: Boolean = mapDataWrapper.getBool("s", false)
			val message: String = mapDataWrapper.getString("m", "APSR Ошибка")
			return PacketTakeReservOrderResponse(success, message)
		}
	}
}
