/*
 * Base for packets with no body, since writeInternal contributes no bytes.
 */
package rhen.taxiandroid.protocol

import java.io.DataOutput
import java.io.IOException

abstract class AbstractPacketSimple : Packet() {
    override fun toString(): String {
        return "AbstractPacketSimple []"
    }

    @Throws(IOException::class)
    override fun writeInternal(out: DataOutput) {

    }
}
