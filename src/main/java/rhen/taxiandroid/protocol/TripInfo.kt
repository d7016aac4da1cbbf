/*
 * Groups the results of a trip: cost parts, distances, durations and periods, start and end times,
 * tariff, order id and route part data.
 */
package rhen.taxiandroid.protocol

import java.math.BigDecimal
import java.util.Date
import java.util.Vector

/**
 * As a data class, its equality and copy cover every field, including the Vector and the List of
 * sub-records.
 */
data class TripInfo (
        val cost: BigDecimal,
        val distance: Double,
        val allDistance: Double,
        val idlePeriod: Long,
        val timeTrip: Long,
        val startTime: Date,
        val endTime: Date,
        val orderId: Int,
        val freeStand: Long,
        val tripMList: Vector<TripMInfo>,
        val cost_fix: BigDecimal,
        val cost_tax: BigDecimal,
        val tariffName: String,
        val tariffIdx: Int,
        val timeMove: Long,
        val waitPeriod: Long,
        val summgpstariffgrid: BigDecimal,
        val uuid: String,
        val routePartDataList: List<RoutePartGpsData>
)
