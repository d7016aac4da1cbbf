/*
 * Sends the dispatcher a presence flag, isCheck, for the stoyanId kept by
 * AbstractPacketForStoyanRequest, and rebuilds the packet from a key-value map.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Клиент - диспетчеру
 *
 * Признак наличия экипажа на стоянке
 *
 */
class PacketEkipCheckOnStoyanFinishRequest(stoyanId: Int, val isCheck: Boolean) : AbstractPacketForStoyanRequest(stoyanId) {

    override fun toString(): String {
        return ("PacketEkipCheckOnStoyanRequest [check=" + isCheck + ", stoyanId=" + stoyanId + "]"
                )
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        // The parent's fields go in first, then the flag under ch. of reads stoyanId back from
        // sid.
        super.writeUniversalInternal(out_);
        out_.putBool("ch", isCheck);
    }

    companion object {
        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketEkipCheckOnStoyanFinishRequest {
            val tmp = AbstractPacketUniversal.getMapDataWrapper(`in`);
            // A missing sid gives -1 and a missing ch gives false.
            return PacketEkipCheckOnStoyanFinishRequest(tmp.getInt("sid", -1), tmp.getBool("ch", false))
        }
    }
}
