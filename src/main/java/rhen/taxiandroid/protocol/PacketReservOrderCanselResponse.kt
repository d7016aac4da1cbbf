/*
 * Reads the reply to a reserved-order cancel request from a stream: the shared map decoding of
 * AbstractPacketUniversal yields a success flag and a message.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketReservOrderCanselResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {

	override fun toString(): String {
		return "PacketReservOrderCanselResponse [message=$message, successful=${this.isSuccessful}]"
	}

	companion object {

		@Throws(IOException::class)
		fun of(in_: DataInputStream): PacketReservOrderCanselResponse {
			val mapDataWrapper: MapDataWrapper = AbstractPacketUniversal.Companion.getMapDataWrapper(in_)
			// A missing "s" reads as false and a missing "m" as the fixed error text, so an empty
			// map decodes to a failed response.
			val success: Boolean = mapDataWrapper.getBool("s", false)
			val message: String = mapDataWrapper.getString("m", "APSR Ошибка")
			return PacketReservOrderCanselResponse(success, message)
		}
	}
}
