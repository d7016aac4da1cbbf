/*
 * Serves as the base for protocol packets. A subclass writes its body, and writeToStream frames
 * that body with a PacketHeader holding the type from PacketFabric and the body's byte length.
 */
package rhen.taxiandroid.protocol

import java.io.ByteArrayOutputStream
import java.io.DataInput
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.IOException

abstract class Packet {

    @Throws(IOException::class)
    protected abstract fun writeInternal(out_: DataOutput)

    fun readFromStream(in_: DataInput) {

    }

    @Throws(IOException::class)
    fun writeToStream(out_: DataOutput) {
        // The body is buffered first because its size must be known before the header is written.
        val baos = ByteArrayOutputStream()
        baos.use {
            // write to tempStream
            val outTemp = DataOutputStream(baos)
            this.writeInternal(outTemp)

            // PacketFabric must know this subclass to supply its type.
            val packetType = PacketFabric.getPacketType(this)

            // write to main stream
            val ph = PacketHeader(packetType, baos.size())

            val baos2 = ByteArrayOutputStream()
            baos2.use {
                val outHeader = DataOutputStream(baos2)
                ph.writeToStream(outHeader)
                // Header and body are joined in a second buffer, so out_ gets the whole packet in
                // one write.
                baos2.write(baos.toByteArray())

                out_.write(baos2.toByteArray())
            }
        }
    }

    override fun toString(): String {
        return "Packet []"
    }

    companion object {

        const val PACKETMAGICK: Byte = 123
    }
}
