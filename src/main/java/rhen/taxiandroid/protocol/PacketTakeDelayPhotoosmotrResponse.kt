/*
 * Decodes a success flag and a message for PacketTakeDelayPhotoosmotrRequest from a stream, using
 * the same "s" and "m" keys and defaults as the other simple responses.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketTakeDelayPhotoosmotrResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {

	override fun toString(): String {
		return "PacketTakeDelayPhotoosmotrResponse [message=$message, successful=${this.isSuccessful}]"
	}

	companion object {

		@Throws(IOException::class)
		fun of(in_: DataInputStream): PacketTakeDelayPhotoosmotrResponse {
			val mapDataWrapper: MapDataWrapper = AbstractPacketUniversal.Companion.getMapDataWrapper(in_)
			// An absent "s" means failure and an absent "m" gives the fixed error text, so a map
			// without these keys still yields a response object.
			val success: Boolean = mapDataWrapper.getBool("s", false)
			val message: String = mapDataWrapper.getString("m", "APSR Ошибка")
			return PacketTakeDelayPhotoosmotrResponse(success, message)
		}
	}
}
