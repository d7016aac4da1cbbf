package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketListHistoryOrderRequest : AbstractPacketUniversal() {

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketListHistoryOrderRequest {
            // The body is still consumed from the stream even though nothing in it is used.
            getMapDataWrapper(in_)
            return PacketListHistoryOrderRequest()
        }
    }

    override fun toString(): String {
        return "PacketListHistoryOrderRequest []"
    }

}
