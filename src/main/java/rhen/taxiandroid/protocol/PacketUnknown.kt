/*
 * A packet with no payload that only records a packet type number, so writeInternal writes
 * nothing.
 */
package rhen.taxiandroid.protocol

import java.io.DataOutput

class PacketUnknown(val sentPacketType: Int) : Packet() {

    override fun toString(): String {
        return "PacketUnknown [sentPacketType=" + sentPacketType + "]"
    }

    override fun writeInternal(out: DataOutput) {
    }

}
