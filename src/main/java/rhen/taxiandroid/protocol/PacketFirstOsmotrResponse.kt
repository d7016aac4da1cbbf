/*
 * Decodes a success flag under "s" and a message under "m", the same layout that the finish and
 * late responses use.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketFirstOsmotrResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun toString(): String {
        return "PacketFirstOsmotrResponse [message=" + message + ", successful=" + isSuccessful + "]";
    }

    companion object {

		fun of(in_: DataInputStream): PacketFirstOsmotrResponse {
			val mapDataWrapper = getMapDataWrapper(in_)
            // A missing flag reads as false, so a reply without it counts as a failure.
            val successful = mapDataWrapper.getBool("s", false)
            val message = mapDataWrapper.getString("m", "APSR Ошибка")
            return PacketFirstOsmotrResponse(successful, message)
		}

    }

}
