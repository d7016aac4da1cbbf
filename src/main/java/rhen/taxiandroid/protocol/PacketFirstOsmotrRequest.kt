/*
 * Sends a list of integers as a map holding a count under "cnt" and one entry per element under
 * "len_<index>", which of reads back in index order.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/**
 * Медосмотр: отправка длин фотографий
 */
data class PacketFirstOsmotrRequest(
        val lenPhotoList: List<Int>
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        // Three lengths give cnt=3 and the keys len_0, len_1 and len_2.
        out_.putInt(CNT, lenPhotoList.size);
        for (i in 0..(lenPhotoList.size-1)) {
            out_.putInt("$LEN"+"_"+"$i", lenPhotoList[i]);
        }
    }

    companion object {

        private val CNT = "cnt"
        private val LEN = "len"

        fun of(in_: DataInputStream): PacketFirstOsmotrRequest {
            val mapDataWrapper = getMapDataWrapper(in_)
            val cnt = mapDataWrapper.getInt(CNT, 0)
            val lenList = arrayListOf<Int>()
            // A missing or non-positive count gives an empty list, and a missing indexed key reads
            // as 0.
            if (cnt > 0) {
                for (i in 0..(cnt-1)) {
                    val len = mapDataWrapper.getInt("$LEN"+"_"+"$i", 0)
                    lenList.add(len)
                }
            }
            return PacketFirstOsmotrRequest(lenList)
        }

    }

}
