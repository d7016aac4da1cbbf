/*
 * Carries a list of integer ids. They are encoded as a count under "c" plus one entry per index
 * under "p0", "p1", and so on. `of` and `writeUniversalInternal` must use the same layout.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketEkipListOnStoyanResponse(val ekips: MutableList<Int>) : AbstractPacketUniversal() {
    companion object {
        @Throws(IOException::class)
        fun of(`in`: DataInputStream): PacketEkipListOnStoyanResponse {
            val mw = AbstractPacketUniversal.getMapDataWrapper(`in`)
            // A missing "c" gives 0, and so does any negative count, since `0 until c` is then
            // empty.
            val c = mw.getInt("c", 0)
            val ekips = mutableListOf<Int>()
            for (i in 0 until c) {
                // A missing index key is read as 0 instead of being skipped.
                val p = mw.getInt("p${i}", 0)
                ekips.add(p)
            }

            return PacketEkipListOnStoyanResponse(ekips)
        }
    }

    override fun writeUniversalInternal(out: MapDataWrapper) {
        out.putInt("c", ekips.size)
        for (i in ekips.indices) {
            val p = ekips.get(i)
            out.putInt("p" + i, p)
        }
    }
}
