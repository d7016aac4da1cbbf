/*
 * Carries an app log event, optionally tied to an order, as a universal packet with fields held in
 * a MapDataWrapper. The of function parses the same keys back from a stream.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketAppLogEventRequest(
    val orderId: Int?,
    val time: Long,
    val type: Int,
    val message: String
    ) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        // A null orderId writes no key at all.
        orderId?.let { out_.putInt(EVENT_ORDER_ID, orderId) }
        out_.putLong(EVENT_TIME, time)
        out_.putInt(EVENT_TYPE, type)
        out_.putString(EVENT_MESSAGE, message)
    }

    companion object {
        /**
         * Values for the type field.
         */
        const val TYPE_PAUSE = 1
        const val TYPE_RESUME = 2
        const val TYPE_ADD_TRIP_GPS_POINT = 3

        private const val EVENT_ORDER_ID = "orderId"
        private const val EVENT_TIME = "time"
        private const val EVENT_TYPE = "type"
        private const val EVENT_MESSAGE = "message"

        /**
         * Marks a missing orderId on read.
         */
        private const val ORDER_ID_DEFAULT_BY_NULL = -2

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketAppLogEventRequest {
            val wrapper = getMapDataWrapper(in_)
            val orderIdWish = wrapper.getInt(EVENT_ORDER_ID, ORDER_ID_DEFAULT_BY_NULL)
            // A missing key yields -2, which becomes null; a sent orderId of -2 also reads as
            // null.
            val orderId = if (orderIdWish == ORDER_ID_DEFAULT_BY_NULL) null else orderIdWish
            val time = wrapper.getLong(EVENT_TIME, 0)
            val type = wrapper.getInt(EVENT_TYPE, 0)
            val message = wrapper.getString(EVENT_MESSAGE, "")
            return PacketAppLogEventRequest(orderId, time, type, message)
        }
    }
}
