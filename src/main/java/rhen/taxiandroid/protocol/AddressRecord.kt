/*
 * Holds a named point with latitude, longitude and accuracy. It converts lists of these to and
 * from two forms: a delimited string, and index-suffixed keys in a MapDataWrapper. In the string
 * form, fields are joined by ";" and records by "^". The name passes through the caller's ICoder
 * in both directions.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class AddressRecord(val name: String, val latitude: Double, val longitude: Double, val accuracy: Int) : Serializable {
    interface ICoder {
        fun decode(`in`: String) : String
        fun encode(`in`: String) : String
    }

    companion object {

        /**
         * With encoded names e1 and e2, two records give "e1;lat;lon;acc^e2;lat;lon;acc". The "^"
         * goes only between records, and an empty list gives an empty string.
         */
        fun packToStr(addressToList: List<AddressRecord>, coder: ICoder): String {
            val b = StringBuilder()
            b.append("")
            var i = 0
            for (ar in addressToList) {
                i++
                b.append(coder.encode(ar.name))
                b.append(";")
                b.append(ar.latitude)
                b.append(";")
                b.append(ar.longitude)
                b.append(";")
                b.append(ar.accuracy)
                if (i < addressToList.size)
                    b.append("^")
            }
            return b.toString()
        }

        /**
         * A record with a missing field or a bad coordinate ends parsing, and the records parsed
         * so far are returned. A bad or missing accuracy alone falls back to 0.
         */
        fun parseFromStr(adrList: String, coder: ICoder): MutableList<AddressRecord> {
            var ret: MutableList<AddressRecord>
            ret = ArrayList()
            try {
                val addr: Array<String>
                addr = PacketPrefsCommon.split(adrList, "^")

                for (as_ in addr) {
                    val s = PacketPrefsCommon.split(as_, ";")
                    val name = coder.decode(s[0])
                    val lat = s[1].toDouble()
                    val lon = s[2].toDouble()
                    var accuracy = 0
                    try {
                        accuracy = s[3].toInt()
                    } catch (e: Exception) {
                    }

                    ret.add(AddressRecord(name, lat, lon, accuracy))
                }
            } catch (e: Exception) {
            }

            return ret
        }

        /**
         * Keys are the field name with the index appended, e.g. "lat2". Absent keys use the
         * defaults passed here: "", 0.0 or 0.
         */
        fun read(content: MapDataWrapper, index: Int): AddressRecord {

            val name = content.getString("name" + index, "")
            val lat = content.getDouble("lat" + index, 0.0)
            val lon = content.getDouble("lon" + index, 0.0)
            val accuracy = content.getInt("accuracy" + index, 0)

            return AddressRecord(name, lat, lon, accuracy)
        }

        fun write(content: MapDataWrapper, index: Int, ar: AddressRecord) {
            content.putString("name" + index, ar.name)
            content.putDouble("lat" + index, ar.latitude)
            content.putDouble("lon" + index, ar.longitude)
            content.putInt("accuracy" + index, ar.accuracy)

        }
    }
}
