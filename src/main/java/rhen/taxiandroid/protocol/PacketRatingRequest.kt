/*
 * Sends a rating for an order and a client as three ints stored under private key constants, so
 * reading and writing share the same key names.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketRatingRequest(val orderID: Int, val clientID: Int, val rating: Int) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt(RATING_ORDERID, orderID)
        out_.putInt(RATING_CLIENTID, clientID)
        out_.putInt(RATING_VALUE, rating)
    }

    companion object {
        private const val RATING_ORDERID = "ORDERID"
        private const val RATING_CLIENTID = "CLIENTID"
        private const val RATING_VALUE = "RATING"

        fun of(in_: DataInputStream): PacketRatingRequest {
            val out = getMapDataWrapper(in_)
            // Any missing key reads as 0, so a rating of 0 cannot be told apart from an absent
            // field.
            val orderID = out.getInt(RATING_ORDERID, 0)
            val clientID = out.getInt(RATING_CLIENTID, 0)
            val rating = out.getInt(RATING_VALUE, 0)
            return PacketRatingRequest(orderID, clientID, rating)
        }
    }
}
