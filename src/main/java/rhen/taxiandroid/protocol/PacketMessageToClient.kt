/*
 * Carries a server-to-client text message with a caption and a type code under the short keys t, m
 * and c. The type byte is widened to an int for storage and narrowed back with toByte on reading.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketMessageToClient(
        val type: Byte,
        val message: String,
        val caption: String)
    : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("t", type.toInt())
        out_.putString("m", message)
        out_.putString("c", caption)
    }

    companion object {

        /**
         * Codes for the type field. Because a missing t key reads as 0, such a message decodes as
         * MESSAGE_NOTIFY.
         */
        const val MESSAGE_NOTIFY: Byte = 0
        const val MESSAGE_ERROR: Byte = 1
        const val MESSAGE_INFO: Byte = 2
        const val MESSAGE_GREAT_INFO: Byte = 3

        fun of(in_: DataInputStream): PacketMessageToClient {
            val mapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(in_)
            val type = mapDataWrapper.getInt("t", 0).toByte()
            // An absent m key yields placeholder error text rather than an empty string.
            val message = mapDataWrapper.getString("m", "PMN Ошибка")
            val caption = mapDataWrapper.getString("c", "")
            return PacketMessageToClient(type, message, caption)
        }
    }
}
