/*
 * Asks the dispatcher for extra credit. The packet has no fields, so nothing is added to the map.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Клиент - диспетчеру
 *
 * Запрос доп. кредита
 */
class PacketCreditRequest : AbstractPacketUniversal() {

    override fun toString(): String {
        return "PacketCreditRequest"
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
    }

    companion object {
        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketCreditRequest {
            // The map is read and dropped so the stream moves past this packet's body.
            AbstractPacketUniversal.getMapDataWrapper(`in`);
            return PacketCreditRequest()
        }
    }
}
