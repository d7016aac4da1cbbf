/*
 * Turns a GPS fix into a fixed binary layout through DataOutput and back through DataInput: a long
 * device time, longitude and latitude as doubles, then a float speed, 28 bytes in all.
 */
package rhen.taxiandroid.protocol

import java.io.DataInput
import java.io.DataOutput
import java.util.Objects

data class GPSPointRecord(val deviceTime:Long, val longitude:Double,
                          val latitude: Double, val speed:Float,
                          val gpsTime:Long) {
    /**
     * gpsTime is left out of equality and the hash because the wire format does not carry it; a
     * read-back point then equals the one written.
     */
    override fun equals(obj: Any?):Boolean {
        if (obj !is GPSPointRecord)  {
            return false
        }
        return deviceTime == obj.deviceTime &&
            longitude == obj.longitude &&
            latitude == obj.latitude &&
            speed == obj.speed
    }

    override fun hashCode(): Int = Objects.hash(deviceTime, longitude, latitude, speed)

    companion object {
        // Fields are read in the exact order that write emits them; gpsTime is not on the wire and
        // comes back as 0.
        fun read(in_: DataInput): GPSPointRecord {
            val deviceTime = in_.readLong()
            val longitude = in_.readDouble()
            val latitude = in_.readDouble()
            val speed = in_.readFloat()
            return GPSPointRecord(deviceTime, longitude, latitude, speed, 0L)
        }

        // Any change to this order or to a field type must be made in read as well, or later
        // fields are read from shifted bytes.
        fun write(out: DataOutput, point: GPSPointRecord) {
            out.writeLong(point.deviceTime)
            out.writeDouble(point.longitude)
            out.writeDouble(point.latitude)
            out.writeFloat(point.speed)
        }
    }
}
