/*
 * Frames each packet with a six-byte header: a marker byte '{', a type byte and a four-byte size,
 * written in that order by writeToStream and read in the same order by of.
 */
package rhen.taxiandroid.protocol

import java.io.DataInput
import java.io.DataOutput
import java.io.IOException

data class PacketHeader(
        val packettype: Byte,
        val packetsize: Int) {

    @Throws(IOException::class)
    protected fun writeInternal(out: DataOutput) {
        out.writeByte(PACKET_MAGICK.toInt())
        out.writeByte(packettype.toInt())
        out.writeInt(packetsize)
    }

    @Throws(IOException::class)
    fun writeToStream(out: DataOutput) {
        writeInternal(out)
    }

    companion object {

        @Throws(IOException::class)
        fun of(in_: DataInput): PacketHeader {
            // If the first byte is not the marker, of throws an IOException and never reads the
            // type or the size.
            if (waitForMagickPacket(in_) != PACKET_MAGICK) {
                throw IOException("Error magick number in input packet")
            }
            val packetType = waitForMagickPacket(in_)
            val packetSize = in_.readInt()
            return PacketHeader(packetType, packetSize)
        }

        @Throws(IOException::class)
        fun waitForMagickPacket(in_: DataInput): Byte {
            return in_.readByte()
        }

        private const val PACKET_MAGICK = '{'.toByte()
    }

}
