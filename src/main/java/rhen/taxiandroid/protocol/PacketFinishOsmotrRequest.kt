/*
 * Carries one integer, lenPhoto, as a map entry: writeUniversalInternal stores it under the key
 * "lenPhoto", and of reads that key back, using 0 when it is absent.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/**
 * Завершить(подтвердить) медосмотр
 */
data class PacketFinishOsmotrRequest(
        val lenPhoto: Int
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("lenPhoto", lenPhoto);
    }

    companion object {

        fun of(in_: DataInputStream): PacketFinishOsmotrRequest {
			val mapDataWrapper = getMapDataWrapper(in_)
            val lenPhoto = mapDataWrapper.getInt("lenPhoto", 0)
            return PacketFinishOsmotrRequest(lenPhoto)
		}

    }

}
