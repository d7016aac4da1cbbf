/*
 * Sends the dispatcher a presence flag, isCheck, for the stoyanId kept by
 * AbstractPacketForStoyanRequest, using the same sid and ch keys as
 * PacketEkipCheckOnStoyanFinishRequest.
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
class PacketEkipCheckOnStoyanRequest(stoyanId: Int, val isCheck: Boolean) : AbstractPacketForStoyanRequest(stoyanId) {

    override fun toString(): String {
        return ("PacketEkipCheckOnStoyanRequest [check=" + isCheck + ", stoyanId=" + stoyanId + "]"
                )
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        // The parent writes its fields before ch is added, so decoding finds both sid and ch in
        // one map.
        super.writeUniversalInternal(out_);
        out_.putBool("ch", isCheck);
    }

    companion object {
        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketEkipCheckOnStoyanRequest {
            val tmp = AbstractPacketUniversal.getMapDataWrapper(`in`);
            // A missing sid gives -1 and a missing ch gives false.
            return PacketEkipCheckOnStoyanRequest(tmp.getInt("sid", -1), tmp.getBool("ch", false))
        }
    }
}
