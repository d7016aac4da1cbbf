/*
 * Holds a packet of one exact class, plus a flag and a lock object for callers to synchronize on.
 */
package rhen.taxiandroid.comm

import rhen.taxiandroid.protocol.Packet

class PacketSlot<T : Packet?>(private var packetType: Class<T>) {

    var packet: T? = null
    var flag = false
    val lock = Any()
    
    fun isPacketType(packetType: Class<*>): Boolean {
        return this.packetType == packetType
    }
    
}
