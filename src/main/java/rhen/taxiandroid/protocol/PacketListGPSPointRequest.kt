package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.DataOutput
import java.io.IOException

data class PacketListGPSPointRequest(val gpsPoints: List<GPSPointRecord>)
    : AbstractPacketSimple() {

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketListGPSPointRequest {
            // A count of 0 or less makes the loop read no records.
            val countData = in_.readInt()
            val gpsPoints = arrayListOf<GPSPointRecord>()
            for (i in 0..<countData) {
                gpsPoints.add(GPSPointRecord.read(in_))
            }
            return PacketListGPSPointRequest(gpsPoints)
        }
    }

    @Throws(IOException::class)
    override fun writeInternal(out: DataOutput) {
        out.writeInt(gpsPoints.size)
        for (gpsPoint in gpsPoints) {
            GPSPointRecord.write(out, gpsPoint)
        }
    }

}
