/*
 * Reads the same fields as PacketPredlagResponseAcc: a success flag under "s" that defaults to
 * false and a message under "m" with an error fallback. toString prints no fields.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketRatingResponse(isSuccessful: Boolean, message: String) :
    AbstractPacketSimpleResponse(isSuccessful, message) {
    override fun toString(): String {
        return "PacketRatingResponse"
    }

    companion object {
        fun of(in_: DataInputStream): PacketRatingResponse {
            val out = getMapDataWrapper(in_)
            return PacketRatingResponse(
                out.getBool("s", false),
                out.getString("m", "APSR Ошибка")
            )
        }
    }
}
