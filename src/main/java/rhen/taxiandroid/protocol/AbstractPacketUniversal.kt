/*
 * Serializes a packet body as a string key/value map. Subclasses fill the map in
 * writeUniversalInternal, writeInternal writes it to a DataOutput, and getMapDataWrapper reads the
 * same layout back. Values whose modified-UTF-8 size is under 65535 bytes go into a first section
 * as writeUTF pairs. Longer ones go into a second section as a key, a byte length and raw bytes. A
 * marker entry in the first section tells the reader that the second section follows.
 */
package rhen.taxiandroid.protocol

import java.io.ByteArrayOutputStream
import java.io.DataInput
import java.io.DataOutput
import java.io.IOException

abstract class AbstractPacketUniversal : Packet() {



    /**
     * Counts the bytes writeUTF would use for str: 1 for U+0001–U+007F, 3 above U+07FF, and 2
     * otherwise, U+0000 included. For example, "aЖ" gives 1+2=3.
     */
    private fun serializedUtfSize(str: String): Int {
        val strlen = str.length
        var utflen = 0
        var c: Int

        /* use charAt instead of copying String to char array */
        for (i in 0 until strlen) {
            c = str[i].toInt()
            if (c >= 0x0001 && c <= 0x007F) {
                utflen++
            } else if (c > 0x07FF) {
                utflen += 3
            } else {
                utflen += 2
            }
        }
        return utflen
    }

    protected open fun writeUniversalInternal(out_: MapDataWrapper) {}



    @Throws(IOException::class)
    override fun writeInternal(out_: DataOutput) {

        val mm= hashMapOf<String,String>()

        writeUniversalInternal(MapDataWrapper(mm))

        val mmShort= hashMapOf<String,String>()
        val mmLong= hashMapOf<String,String>()
        for(e in mm){
           val key=e.key
           val value=e.value

            // writeUTF cannot encode more than 65535 bytes, so values of that size or longer go to
            // mmLong.
            if (serializedUtfSize(value) < 65535)
                mmShort[key]= value
            else
                mmLong[key]= value
        }

        if (mmLong.isNotEmpty()) {
            // The marker is added after the split, so it counts in mmShort.size and is what makes
            // getMapDataWrapper read the long section.
            mmShort[LONG_STR_MARKER] = "1"
        }

        out_.writeInt(mmShort.size)
        for (e in mmShort.entries) {
            out_.writeUTF(e.key)
            out_.writeUTF(e.value)
        }

        if (mmLong.isNotEmpty()) {
            out_.writeInt(mmLong.size)

            for(e in mmLong){
                out_.writeUTF(e.key)
                // toByteArray encodes as UTF-8, matching String(strb) on read, and the length
                // prefix counts bytes, not chars.
                val bytes=e.value.toByteArray()
                out_.writeInt(bytes.size)
                out_.write(bytes)
            }
        }
    }

    companion object {
        private val LONG_STR_MARKER = "###haslong###"
        private const val READ_CHUNK_SIZE = 8192

        @Throws(IOException::class)
        private fun readBytes(in_: DataInput, len: Int): ByteArray {
            if (len < 0)
                throw IOException("Invalid string length: $len")
            // Reads in chunks of at most 8192 bytes, so memory grows only with the data actually
            // received, not with the claimed length. A len of 0 returns an empty array.
            val buf = ByteArray(minOf(len, READ_CHUNK_SIZE))
            val out = ByteArrayOutputStream(buf.size)
            var remaining = len
            while (remaining > 0) {
                val n = minOf(remaining, buf.size)
                in_.readFully(buf, 0, n)
                out.write(buf, 0, n)
                remaining -= n
            }
            return out.toByteArray()
        }

        @Throws(IOException::class)
        fun getMapDataWrapper(in_: DataInput): MapDataWrapper {

            val mm = hashMapOf<String, String>()

            var count = in_.readInt()
            var i = 0
            // Reads exactly count pairs; a negative or zero count reads none.
            while (i++ < count) {
                mm.put(in_.readUTF(), in_.readUTF())
            }
            // long strings
            if (mm.containsKey(LONG_STR_MARKER)) {
                count = in_.readInt()
                i = 0
                while (i++ < count) {
                    val k = in_.readUTF()
                    val strb = readBytes(in_, in_.readInt())
                    mm.put(k, String(strb))
                }
            }

            return MapDataWrapper(mm)
        }
    }


}
