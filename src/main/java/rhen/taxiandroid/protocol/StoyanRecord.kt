/*
 * Holds one record with counts, a colour and a district index, read and written as flat keys
 * ending in a record number so that many records can share one MapDataWrapper.
 */
package rhen.taxiandroid.protocol

data class StoyanRecord(val idx: Int, val name: String, var ekipCount: Int, val orderCount: Int
                        , val color: Int, val isFinishRayon: Boolean, val idxDistrict: Int) {

    // Меняет местами красный и синий каналы цвета
    fun getColorRGB(): Int {
        // Green stays in place while the low and third bytes trade places, e.g. 0x112233 gives
        // 0x2200 + 0x11 + 0x330000 = 0x332211; bits above the low 24 are dropped.
        return (color and 0xff00) + ((color and 0xff0000) ushr 16) + ((color and 0xff) shl 16)
    }

    companion object {
        /**
         * Читает StoyanRecord из контейнера
         * @param in_ контейнер
         * @return прочитанный StoyanRecord
         */
        fun read(in_: MapDataWrapper, num_: Int): StoyanRecord {
            // Each key is a short prefix plus num_, e.g. num_ 2 reads "i2" and "n2"; missing keys
            // give -1 for both indices, "err" for the name, and zero or false otherwise.
            val idx = in_.getInt("i$num_", -1)
            val name = in_.getString("n$num_", "err")
            val emcount = in_.getInt("ec$num_", 0)
            val orcount = in_.getInt("oc$num_", 0)
            val color = in_.getInt("co$num_", 0)
            val frayon = in_.getBool("fr$num_", false)
            val iddistr = in_.getInt("idd$num_", -1)

            return StoyanRecord(idx, name, emcount, orcount, color, frayon, iddistr)
        }

        fun write(out_: MapDataWrapper, num_: Int, r: StoyanRecord) {
            out_.putInt("i$num_", r.idx)
            out_.putString("n$num_", r.name)
            out_.putInt("ec$num_", r.ekipCount)
            out_.putInt("oc$num_", r.orderCount)
            out_.putInt("co$num_", r.color)
            out_.putBool("fr$num_", r.isFinishRayon)
            out_.putInt("idd$num_", r.idxDistrict)
        }
    }
}
