/*
 * Prices a GPS trip by splitting its point list into consecutive segments and charging each one
 * from a tariff grid. For each segment, every polygon containing the start point is paired with
 * every polygon containing the end point, and the matching tariff matrix line with the highest
 * priority wins. The first segment is charged the line's arrival cost and every later one its add
 * cost. buildRouteParts returns the segments and totalCost sums their costs; no state is kept
 * between calls.
 */
package app.model

import java.math.BigDecimal
import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.Polygon
import rhen.taxiandroid.protocol.RoutePartGpsData
import rhen.taxiandroid.protocol.TariffingMatrixLine
import rhen.taxiandroid.protocol.TripGpsPoint
import rhen.taxiandroid.protocol.TripGpsPointList

object TariffCalculator {
    private fun findPolygons(gpsTariffGrid: GpsTariffGrid, point: TripGpsPoint): List<Polygon> {
        val result: MutableList<Polygon> = ArrayList()
        gpsTariffGrid.polygonList.forEach {
            // A point can fall inside several polygons, so all of them are collected, not just the
            // first.
            if (it.getIsInner(point.lon, point.lat)) {
                result.add(it)
            }
        }
        return result
    }

    private fun buildRoutePart(
        gpsTariffGrid: GpsTariffGrid,
        prev: TripGpsPoint, curr: TripGpsPoint, isNotFirst: Boolean
    ): RoutePartGpsData {
        var line: TariffingMatrixLine? = null
        findPolygons(gpsTariffGrid, prev).forEach { polygonPrev ->
            findPolygons(gpsTariffGrid, curr).forEach { polygonCurr ->
                gpsTariffGrid.tariffingMatrix.forEach { tariff ->
                    if (tariff.idPolygonFrom != polygonPrev.id || tariff.idPolygonTo != polygonCurr.id) return@forEach

                    // The comparison is strict, so among lines of equal priority the first one met
                    // is kept.
                    line = if (line == null || line!!.priority < tariff.priority) tariff else line
                }
            }
        }
        if (line != null) {
            val cost: BigDecimal = if (isNotFirst) line!!.costAdd else line!!.costOfArrival
            return RoutePartGpsData(
                prev, curr, line!!.idx,
                line!!.idPolygonFrom, line!!.idPolygonTo, cost
            )
        }
        // When no matrix line links any polygon pair, the segment is built without a tariff index,
        // polygon ids or cost.
        return RoutePartGpsData(prev, curr)
    }

    @JvmStatic
    fun buildRouteParts(
        gpsTariffGrid: GpsTariffGrid,
        tripGpsPointList: TripGpsPointList
    ): List<RoutePartGpsData> {
        val routePartGpsDataList: MutableList<RoutePartGpsData> = ArrayList()
        val last = tripGpsPointList.pointList.size - 1
        // With fewer than two points there is no segment, so an empty list is returned.
        if (last > 0)
            for (nextIndex in 0 until last) {
                routePartGpsDataList.add(
                    buildRoutePart(
                        gpsTariffGrid,
                        tripGpsPointList.pointList[nextIndex],
                        tripGpsPointList.pointList[nextIndex + 1],
                        nextIndex != 0
                    )
                )
            }
        return routePartGpsDataList
    }

    @JvmStatic
    fun totalCost(gpsTariffGrid: GpsTariffGrid, tripGpsPointList: TripGpsPointList): BigDecimal {
        var totalCost: BigDecimal = BigDecimal.ZERO
        val last = tripGpsPointList.pointList.size - 1
        if (last > 0)
            // For three points this prices segment 0→1 at the arrival cost and segment 1→2 at the
            // add cost.
            for (nextIndex in 0 until last) {
                val segment = buildRoutePart(
                    gpsTariffGrid,
                    tripGpsPointList.pointList[nextIndex],
                    tripGpsPointList.pointList[nextIndex + 1],
                    nextIndex != 0
                )
                totalCost = totalCost.add(segment.cost)
            }
        return totalCost
    }
}
