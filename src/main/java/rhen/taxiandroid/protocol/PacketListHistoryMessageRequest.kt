package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketListHistoryMessageRequest() : AbstractPacketUniversal() {

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketListHistoryMessageRequest {
            // The map is read and dropped so the stream is left past this packet's body, even
            // though the request has no fields.
            getMapDataWrapper(in_)
            return PacketListHistoryMessageRequest()
        }
    }

    override fun toString(): String {
        return "PacketListHistoryMessageRequest []"
    }

}
