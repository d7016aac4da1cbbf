/*
 * Reads a stoyan id from the stream's key-value map under "sid" and wraps it in a list request
 * packet.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketEkipListOnStoyanRequest(stoyanId: Int) : AbstractPacketForStoyanRequest(stoyanId) {
    companion object {
        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketEkipListOnStoyanRequest {
            val mw = AbstractPacketUniversal.getMapDataWrapper(`in`)
            // A missing "sid" gives -1 rather than an exception, so the packet can hold an id of
            // -1.
            val stoyanId = mw.getInt("sid", -1)
            return PacketEkipListOnStoyanRequest(stoyanId)
        }
    }

    override fun toString(): String {
        return "PacketEkipListOnStoyanRequest [stoyanId=$stoyanId]"
    }
}
