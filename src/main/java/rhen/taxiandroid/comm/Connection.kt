/*
 * Transport contract to connect, send packets and close, with incoming events reported to
 * eventListener.
 */
package rhen.taxiandroid.comm

import java.io.IOException

import rhen.taxiandroid.protocol.Packet

abstract class Connection(protected val eventListener: EventListener) {
    @Throws(IOException::class)
    abstract fun connect()
    
    abstract fun close()
    
    @Throws(IOException::class)
    abstract fun send(packet: Packet)
}
