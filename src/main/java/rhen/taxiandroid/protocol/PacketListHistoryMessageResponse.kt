package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketListHistoryMessageResponse(val messages: List<MessageRecord>)
    : AbstractPacketUniversal() {

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketListHistoryMessageResponse {
            val inMap = getMapDataWrapper(in_)
            val countMsg = inMap.getInt("countMsg", 0)
            val messages = arrayListOf<MessageRecord>()
            for (i in 0..<countMsg) {
                messages.add(MessageRecord.read(inMap, i))
            }
            return PacketListHistoryMessageResponse(messages)
        }
    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("countMsg", messages.size)
        // Indexes start at 0, matching the 0..<countMsg loop in of.
        for ((i, e) in messages.withIndex()) {
            MessageRecord.write(out_, i, e)
        }
    }

}
