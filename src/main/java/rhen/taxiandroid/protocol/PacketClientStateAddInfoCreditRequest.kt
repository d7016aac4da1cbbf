/*
 * Request packet with no fields of its own. Its toString returns only the class name.
 */
package rhen.taxiandroid.protocol

class PacketClientStateAddInfoCreditRequest : AbstractPacketSimple() {

    override fun toString(): String {
        return "PacketClientStateAddInfoCreditRequest"
    }
}
