/*
 * Builds a simple success-or-failure response packet by reading a key-value map from the stream
 * and taking a flag under "s" and a message under "m".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketEkipCheckOnStoyanResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {
    companion object {
        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketEkipCheckOnStoyanResponse {
            val mw = AbstractPacketUniversal.getMapDataWrapper(`in`)
            val isSuccessful = mw.getBool("s", false)
            // If "s" is absent, the response reads as unsuccessful. If "m" is absent, it carries
            // this fixed error text instead of failing.
            val message = mw.getString("m", "APSR Ошибка")
            return PacketEkipCheckOnStoyanResponse(isSuccessful, message)
        }
    }

    override fun toString(): String {
        return "PacketEkipCheckOnStoyanResponse [message=$message, successful=$isSuccessful]"
    }
}
