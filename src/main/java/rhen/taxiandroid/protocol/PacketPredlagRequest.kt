/*
 * Wraps an OrderRecord with a comment, a timeout and an action string; of reads each field from
 * the map with a default, and writeUniversalInternal puts them back under the same keys.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketPredlagRequest(
    val orderRecord: OrderRecord,
    val comment: String,
    val timeOut: Int,
    val action: String
) : AbstractPacketUniversal() {
    companion object {
        const val ACTION_PREDLAG = "PREDLAG"
        const val ACTION_PREDVARPREDLAG = "PREDVARPREDLAG"

        fun of(in_: DataInputStream): PacketPredlagRequest {
            val out = getMapDataWrapper(in_)
            return PacketPredlagRequest(
                OrderRecord.read(out, 0),
                out.getString("comment", ""),
                out.getInt("timeOut", 0),
                out.getString("action", ACTION_PREDLAG)
            )
        }
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString("comment", comment)
        out_.putInt("timeOut", timeOut)
        orderRecord.write(out_, 0)
        out_.putString("action", action)
    }
}
