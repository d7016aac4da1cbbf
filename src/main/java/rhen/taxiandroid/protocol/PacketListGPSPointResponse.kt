package rhen.taxiandroid.protocol

/**
 * Has no fields, so it carries no body data and only its type tells the receiver anything.
 */
class PacketListGPSPointResponse() : AbstractPacketSimple() {

    override fun toString(): String {
        return "PacketListGPSPointResponse []"
    }

}
