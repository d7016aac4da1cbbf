package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketListReservationOrderRequest() : AbstractPacketUniversal() {

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketListReservationOrderRequest {
            // The body map is read only to advance the stream past this packet.
            getMapDataWrapper(in_)
            return PacketListReservationOrderRequest()
        }
    }

    override fun toString(): String {
        return "PacketListReservationOrderRequest []"
    }

}
