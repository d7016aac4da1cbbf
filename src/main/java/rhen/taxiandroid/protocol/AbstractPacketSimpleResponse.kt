/*
 * Base for replies that carry a success flag and a message, written to the universal map under
 * keys "s" and "m".
 */
package rhen.taxiandroid.protocol

abstract class AbstractPacketSimpleResponse(val isSuccessful: Boolean, val message: String) : AbstractPacketUniversal() {

    override fun toString(): String {
        return "AbstractPacketSimpleResponse [message=" + message + ", successful=" + isSuccessful + "]"
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putBool("s", isSuccessful)
        out_.putString("m", message)
    }

}
