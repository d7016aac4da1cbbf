/*
 * Response carrying a success flag and a message, which are read from a keyed map under "s" and
 * "m" and held by AbstractPacketSimpleResponse.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketClientStateAddInfoCreditResponse(
    isSuccessful: Boolean,
    message: String
) :
    AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun toString(): String {
        return "PacketClientStateAddInfoCreditResponse [message=$message, successful=$isSuccessful]"
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketClientStateAddInfoCreditResponse {
            val result =
                AbstractPacketUniversal.getMapDataWrapper(in_)
            val successful = result.getBool("s", false)
            // A missing message falls back to the fixed error text, and a missing flag falls back
            // to false, so an empty map reads as an unsuccessful response.
            val message = result.getString("m", "APSR Ошибка")
            return PacketClientStateAddInfoCreditResponse(successful, message)
        }
    }
}
