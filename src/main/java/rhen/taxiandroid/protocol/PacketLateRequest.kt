/*
 * Carries one order id under the key "orderId", and of reads it back, using 0 when the key is
 * missing.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/**
 * Опоздание
 */
data class PacketLateRequest(
        val orderId: Int
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("orderId", orderId);
    }

    companion object {

        fun of(in_: DataInputStream): PacketLateRequest {
			val mapDataWrapper = getMapDataWrapper(in_)
            val orderId = mapDataWrapper.getInt("orderId", 0)
            return PacketLateRequest(orderId)
		}

    }

}
