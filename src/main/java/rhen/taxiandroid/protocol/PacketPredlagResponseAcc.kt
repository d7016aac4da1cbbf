/*
 * Holds a success flag and a message, read from keys "s" and "m". A missing flag reads as false,
 * and a missing message falls back to a fixed error text.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketPredlagResponseAcc :
    AbstractPacketSimpleResponse {
    constructor(isSuccessful: Boolean, message: String) : super(isSuccessful, message) {}

    override fun toString(): String {
        return "PacketPredlagResponseAcc [message=" + message + ", successful=" + isSuccessful + "]"
    }

    companion object {
        fun of(in_: DataInputStream): PacketPredlagResponseAcc {
            val out = getMapDataWrapper(in_)
            return PacketPredlagResponseAcc(
                out.getBool("s", false),
                out.getString("m", "APSR Ошибка")
            )
        }
    }
}
