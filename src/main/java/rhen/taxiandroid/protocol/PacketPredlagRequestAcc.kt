package rhen.taxiandroid.protocol

import java.io.DataInputStream

/**
 * Has no fields; toString is fixed because there is no state to show.
 */
class PacketPredlagRequestAcc : AbstractPacketUniversal() {
    override fun toString(): String {
        return "PacketPredlagRequestAcc []"
    }

    companion object {
        fun of(in_: DataInputStream): PacketPredlagRequestAcc {
            // The packet carries no fields, but its payload still has to be consumed
            getMapDataWrapper(in_)
            return PacketPredlagRequestAcc()
        }
    }
}
