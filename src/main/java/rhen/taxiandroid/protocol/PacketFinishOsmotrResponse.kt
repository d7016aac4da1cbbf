/*
 * Decodes a success flag and a message from the map read off the stream, under the short keys "s"
 * and "m".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketFinishOsmotrResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun toString(): String {
        return "PacketFinishOsmotrResponse [message=" + message + ", successful=" + isSuccessful + "]";
    }

    companion object {

		fun of(in_: DataInputStream): PacketFinishOsmotrResponse {
			val mapDataWrapper = getMapDataWrapper(in_)
            // Absent keys decode as false and the fixed fallback text, so an empty map reads as a
            // failed reply.
            val successful = mapDataWrapper.getBool("s", false)
            val message = mapDataWrapper.getString("m", "APSR Ошибка")
            return PacketFinishOsmotrResponse(successful, message)
		}

    }

}
