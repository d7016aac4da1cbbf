/*
 * Describes a zone as a closed outline of longitude/latitude vertices and tests whether a
 * coordinate lies inside it by counting edge crossings with the even-odd rule; the last vertex
 * links back to the first, so the list needs no repeated closing point.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

/**
 * Описание контрольно-распределительной зоны ( полигона ).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Polygon
(
        val id: Int,
        val pointList: List<PolygonPoint>
) : Serializable {

    private fun isPointInside(pgn: List<PolygonPoint>, p: PolygonPoint): Boolean {
        // An empty list or a single vertex encloses nothing.
        if (pgn.size <= 1) {
            return false
        }
        var counter = 0
        var i: Int = 0
        // предыдущая вершина; начинаем с последней, чтобы замкнуть полигон
        var p1a = pgn.get(pgn.size - 1)

        var oldUp = p1a.latitude < p.latitude

        i = 0
        while (i <= pgn.size - 1) {

            val newUp: Boolean
            val p1b = p.latitude
            val p2b = pgn.get(i).latitude
            newUp = p2b < p1b

            val vx1 = p1a.longitude - p.longitude
            val vy1 = p1a.latitude - p.latitude
            val vx2 = pgn.get(i).longitude - p.longitude
            val vy2 = pgn.get(i).latitude - p.latitude
            // Cross product of the vectors from the test point to the two edge ends; its sign
            // tells on which side of the point the edge crosses its latitude.
            val znam = vx1 * (vy2 - vy1) - vy1 * (vx2 - vx1)

            if (newUp && !oldUp && znam > 0) {

                counter++
            }

            if (!newUp && oldUp && znam < 0) {

                counter++
            }

            oldUp = newUp
            p1a = pgn.get(i)
            i++
        }

        // An odd crossing count means inside.
        return counter and 1 != 0
    }

    fun getIsInner(longitude: Double, latitude: Double): Boolean =
            isPointInside(pointList, PolygonPoint(0, longitude, latitude))
}
