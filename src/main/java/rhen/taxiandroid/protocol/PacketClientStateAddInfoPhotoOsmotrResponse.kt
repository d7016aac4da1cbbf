/*
 * Response that adds a list of PhotoRecord entries to the success flag and message.
 * writeUniversalInternal first lets the parent write its fields, then stores the list size and
 * each record through PhotoRecord.writeUniversalInternal. of reverses this: it reads the count,
 * rebuilds the list record by record, and then reads "s" and "m".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketClientStateAddInfoPhotoOsmotrResponse(
    val photoHintList: MutableList<PhotoRecord>,
    isSuccessful: Boolean,
    message: String
) :
    AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun toString(): String {
        return "PacketClientStateAddInfoBaseRequest [message=$message, successful=$isSuccessful" + "photoHintList" + photoHintList + "]"
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        // The parent's entries and the records share one map, so record keys must not collide with
        // "s", "m" or "count".
        super.writeUniversalInternal(out_)
        out_.putInt(COUNT, photoHintList.size)
        // records are keyed "1".."count"
        var n = 1
        val ln = photoHintList.size
        while (n <= ln) {
            val nS = n.toString()
            // Subtracting one maps the 1-based key back to the list index. For three records, keys
            // "1", "2" and "3" take elements 0, 1 and 2.
            PhotoRecord.writeUniversalInternal(out_, nS, photoHintList[n - 1])
            n++
        }
    }

    companion object {
        private const val COUNT = "count"

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketClientStateAddInfoPhotoOsmotrResponse {
            val result =
                AbstractPacketUniversal.getMapDataWrapper(in_)

            val photoHintList: MutableList<PhotoRecord> = ArrayList<PhotoRecord>()
            run {
                // A missing or zero count yields an empty list, and a negative count also skips
                // the loop.
                val count = result.getInt(COUNT, 0)
                var n = 1
                while (n <= count) {
                    val nS = n.toString()
                    photoHintList.add(PhotoRecord.readUniversalInternal(result, nS))
                    n++
                }
            }

            val successful = result.getBool("s", false)
            val message = result.getString("m", "APSR Ошибка")
            return PacketClientStateAddInfoPhotoOsmotrResponse(photoHintList, successful, message)
        }
    }
}
