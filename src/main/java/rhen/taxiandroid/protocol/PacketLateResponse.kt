/*
 * Decodes a success flag under "s" and a message under "m". A missing flag reads as false, and a
 * missing message takes the fixed fallback text.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketLateResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun toString(): String {
        return "PacketLateResponse [message=" + message + ", successful=" + isSuccessful + "]";
    }

    companion object {

		fun of(in_: DataInputStream): PacketLateResponse {
			val mapDataWrapper = getMapDataWrapper(in_)
            val successful = mapDataWrapper.getBool("s", false)
            val message = mapDataWrapper.getString("m", "APSR Ошибка")
            return PacketLateResponse(successful, message)
		}

    }

}
