/*
 * Wraps a single boolean in a map-encoded packet: writeUniversalInternal stores it under the
 * "flagvalue" key, and of reads it back as false when the key is absent.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketTakeDelayPhotoosmotrRequest(val isFlagvalue: Boolean) : AbstractPacketUniversal() {
	override fun writeUniversalInternal(content: MapDataWrapper) {
		content.putBool(Companion.FLAGVALUE, this.isFlagvalue)
	}

	companion object {
		private val FLAGVALUE: String = "flagvalue"
		@Throws(IOException::class)
		fun of(in_: DataInputStream): PacketTakeDelayPhotoosmotrRequest {
			val mapDataWrapper: MapDataWrapper = AbstractPacketUniversal.Companion.getMapDataWrapper(in_)
			return PacketTakeDelayPhotoosmotrRequest(
					mapDataWrapper.getBool(Companion.FLAGVALUE, false)
			)
		}
	}
}
