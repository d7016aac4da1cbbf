/*
 * Holds the outcome of a take-free-order request as a success flag and a message. of decodes it
 * from a stream by reading "s" and "m" from the shared map, and toString prints the class name
 * with both values.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketTakeFreeOrderResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {
	override fun toString(): String {
		return "PacketTakeFreeOrderResponse [message=$message, successful=${this.isSuccessful}]"
	}

	companion object {
		@Throws(IOException::class)
		fun of(in_: DataInputStream): PacketTakeFreeOrderResponse {
			val mapDataWrapper: MapDataWrapper = AbstractPacketUniversal.Companion.getMapDataWrapper(in_)
			// Defaults make a missing flag count as a failure.
			val success: Boolean = mapDataWrapper.getBool("s", false)
			val message: String = mapDataWrapper.getString("m", "APSR Ошибка")
			return PacketTakeFreeOrderResponse(success, message)
		}
	}
}
