/*
 * Encodes and decodes a finished-trip summary as a flat key-value map. writeUniversalInternal
 * stores scalar fields under fixed keys and each of the two lists as a count followed by indexed
 * entries. of() reads the same keys back, with defaults for any that are missing. List entries are
 * keyed by 1-based index strings passed to the TripMInfo and RoutePartGpsData helpers, so the
 * writer and reader must agree on both the count keys and the numbering. Most trip figures travel
 * as strings, not numbers.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException
import java.util.Date
import java.util.Vector

data class PacketTripFinishedInfoRequest(val orderId: Int,
                                         /**
                                          * Стоимость поездки
                                          */
                                         val cost: String,
                                         /**
                                          * Дистанция поездки
                                          */
                                         val distance: String,
                                         /**
                                         Общая дистанция (Фикс+Трек)
                                          * */
                                         val allDistance: String,
                                         /**
                                          * Время простоя во время поездки
                                          */
                                         val idlePeriod: String,
                                         /**
                                          * Время поездки (в пути)
                                          */
                                         val timeTrip : String,
                                         val tariffId: Int,
                                         val tariffName: String,
                                         /**
                                          * Время начала order-а
                                          */
                                         val startTime: Date,
                                         /**
                                          * Время окончания order-а
                                          */
                                         val endTime: Date,
                                         val freeStand: String,
                                         val tripMInfo : Vector<TripMInfo>,
                                         val costFix :String,
                                         val costTax :String,
                                         val timeMove :String,
                                         val waitPeriod:String,//время простоя до старта поездки
                                         val summgpstariffgrid:String,//суммарная дистанция на тарифной сетке
                                         val uuid:String,//uuid телефона для которого был сделан заказ
                                         val routePartGpsDataList: List<RoutePartGpsData>
) : AbstractPacketUniversal() {

    /**
     * Every key written here must match the key of() reads for the same field, for example "dist"
     * for distance and "orderid" for orderId.
     */
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString("cost", this.cost)
        out_.putString("dist", this.distance)
        out_.putString("allDist", this.allDistance)
        out_.putString("idle", this.idlePeriod)
        out_.putString("timeTrip", this.timeTrip)

        out_.putInt("tariffid", this.tariffId)
        out_.putString("tariffname", this.tariffName)

        out_.putInt("orderid", this.orderId)
        out_.putDateTime("start", this.startTime)
        out_.putDateTime("end", this.endTime)
        out_.putString("freestand", this.freeStand)

        // save tripminfo
        out_.putInt(TRIPMINFO_CNT, tripMInfo.size)
        // Indices run 1..size, so three items get the suffixes "1", "2" and "3" while elementAt
        // reads positions 0..2. An empty vector gives an empty range, so only the count 0 is
        // written.
        for (i in 1..tripMInfo.size) {
            TripMInfo.writeUniversalInternal(out_, i.toString(), tripMInfo.elementAt(i - 1))
        }

        out_.putString("costfix", this.costFix)
        out_.putString("costtax", this.costTax)
        out_.putString("timemove", this.timeMove)
        out_.putString("timemove", this.timeMove)
        out_.putString("waitPeriod", this.waitPeriod)
        out_.putString("summgpstariffgrid", this.summgpstariffgrid)

        out_.putString("uuid", this.uuid)


        // Пишем, сколько элементов содержит routePartGpsDataList
        out_.putInt(ROUTE_PART_DATA_CNT, routePartGpsDataList.size)
        // Пишем все элементы списка
        for (i in 1..routePartGpsDataList.size) {
            // Uses the same 1-based suffix numbering as the TripMInfo loop, with this list's count
            // stored under ROUTE_PART_DATA_CNT.
            RoutePartGpsData.writeUniversalInternal(out_, i.toString(), routePartGpsDataList[i - 1])
        }

    }

    companion object {

        /**
         * These names are the count keys for the two lists, and of() reads them to know how many
         * indexed entries to fetch.
         */
        private val TRIPMINFO_CNT = "TRIPMINFO_CNT"
        private val ROUTE_PART_DATA_CNT= "ROUTE_PART_DATA_CNT"



        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketTripFinishedInfoRequest {
            // Missing keys fall back to defaults: "0" for most string figures, "" for tariffName
            // and uuid, 0 for tariffId and -1 for orderId.
            val map = getMapDataWrapper(in_)
            val cost = map.getString("cost", "0")
            val distance = map.getString("dist", "0")
            val allDistance = map.getString("allDist", "0")
            val idlePeriod = map.getString("idle", "0")
            val timeTrip = map.getString("timeTrip", "0")


            val tariffId = map.getInt("tariffid", 0)
            val tariffName = map.getString("tariffname", "")

            val orderId = map.getInt("orderid", -1)
            // Absent timestamps default to the current time at decode, not to a fixed date.
            val startTime = map.getDateTime("start", Date())
            val endTime = map.getDateTime("end", Date())
            val freeStand = map.getString("freestand", "0")

            // get Tripminfo
            val numberOfRec = map.getInt(TRIPMINFO_CNT, 0)
            val tripMInfo = Vector<TripMInfo>()
            for (i in 1..numberOfRec) {
                val r = TripMInfo.readUniversalInternal(map, i.toString())
                // Entries whose read returns null are dropped, so the vector can be shorter than
                // the stored count. For example, a count of 3 where entry "2" reads as null yields
                // two items.
                if (r != null) {
                    tripMInfo.addElement(r)
                }
            }

            val costFix =map.getString("costfix", "0")
            val costTax =map.getString("costtax", "0")
            val timeMove =map.getString("timemove", "0")
            val waitPeriod = map.getString("waitPeriod", "0")
            val summgpstariffgrid =map.getString("summgpstariffgrid", "0")

            val uuid = map.getString("uuid", "")

            // Получаем список «запакованных» RoutePartGpsData
            val routePartGpsCount = map.getInt(ROUTE_PART_DATA_CNT, 0)
            val routePartGpsDataList = arrayListOf<RoutePartGpsData>()
            for (i in 1..routePartGpsCount) {
                val data = RoutePartGpsData.readUniversalInternal(map, i.toString())
                if (data != null) {
                    routePartGpsDataList.add(data)
                }
            }

            // Arguments follow the constructor's order, in which orderId comes first even though
            // it is read later.
            return PacketTripFinishedInfoRequest(
                    orderId,
                    cost,
                    distance,
                    allDistance,
                    idlePeriod,
                    timeTrip,
                    tariffId,
                    tariffName,
                    startTime,
                    endTime,
                    freeStand,
                    tripMInfo,
                    costFix,
                    costTax,
                    timeMove,
                    waitPeriod,
                    summgpstariffgrid,
                    uuid,
                    routePartGpsDataList
            )
        }
    }
}
