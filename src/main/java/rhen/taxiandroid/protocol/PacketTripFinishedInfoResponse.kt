/*
 * Decodes a simple success-or-failure response from the map format. of() reads "s" as the success
 * flag and "m" as the message, defaulting to false and an error text when either key is absent.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketTripFinishedInfoResponse(isSuccessful :Boolean, message : String) : AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun toString(): String {
        return "PacketTripFinishedInfoResponse [message=" + message + ", successful=" + isSuccessful + "]"
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketTripFinishedInfoResponse {
            val map = getMapDataWrapper(in_)
            val isSuccessful = map.getBool("s", false)
            val message = map.getString("m", "APSR Ошибка")
            return PacketTripFinishedInfoResponse(isSuccessful, message)
        }
    }
}
