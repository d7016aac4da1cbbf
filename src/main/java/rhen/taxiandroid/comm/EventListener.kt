/*
 * Callbacks a connection uses for received packets and errors; exception may be null.
 */
package rhen.taxiandroid.comm

import rhen.taxiandroid.protocol.Packet

interface EventListener {
    fun onPacket(packet: Packet)
    
    fun onError(message: String, exception: Exception?)
}
