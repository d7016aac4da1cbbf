/*
 * Wraps a single token string, which is read from and written to a key-value map under one shared
 * key.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketFCMTokenRequest(val token: String) : AbstractPacketUniversal() {
    companion object {
        /**
         * Both reading and writing use this constant, so they always agree on the key name.
         */
        private const val TOKEN = "token"

        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketFCMTokenRequest {
            val mw = AbstractPacketUniversal.getMapDataWrapper(`in`)
            // A missing key yields an empty token rather than an error.
            val token = mw.getString(TOKEN, "")
            return PacketFCMTokenRequest(token)
        }
    }

    override fun writeUniversalInternal(out: MapDataWrapper) {
        out.putString(TOKEN, token)
    }

    override fun toString(): String {
        return "PacketFCMTokenRequest(token=$token)"
    }
}
