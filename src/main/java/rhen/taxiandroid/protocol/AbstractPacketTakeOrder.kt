/*
 * Base for order-taking packets: writes the order index as "o" and the byte wait time, widened to
 * Int, as "w".
 */
package rhen.taxiandroid.protocol

abstract class AbstractPacketTakeOrder(val orderIdx: Int, val waitTime: Byte) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("o", orderIdx)
        out_.putInt("w", waitTime.toInt())
    }

}
