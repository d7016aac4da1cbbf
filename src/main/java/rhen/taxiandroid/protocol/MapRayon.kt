/*
 * Holds a district boundary as a list of points, tests whether a coordinate lies inside it, and
 * stores it in a MapDataWrapper as JSON text. Jackson with its Kotlin module handles both
 * directions, and each call builds a new mapper.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class MapRayon(val pointList:List<MapRayonPoint>) : Serializable {

    private fun isPointInside(polygon: List<MapRayonPoint>, point: MapRayonPoint):Boolean {
        /**
         * Считаем пересечения сторон полигона с лучом из точки
         * если пересечений 0,2,4...то точка вне полигона
         * если 1,3,5,7..., то точка внутри полигона
         */
        var accum = 0
        if (polygon.size <= 1) return false
        // Starting from the last vertex closes the polygon, so the first edge runs from that
        // vertex to vertex 0.
        var prev = polygon.size - 1
        var lefttoright_prev = polygon[prev].latitude < point.latitude
        for (i in 0..polygon.size - 1) {
            val lefttoright = polygon[i].latitude < point.latitude
            val ax = polygon[prev].longitude - point.longitude
            val ay = polygon[prev].latitude - point.latitude
            val bx = polygon[i].longitude - point.longitude
            val by = polygon[i].latitude - point.latitude
            // a equals the longitude where the edge crosses the point's latitude, relative to the
            // point, times (by - ay); the sign checks count only crossings at a lower longitude.
            // Example with square (0,0),(10,0),(10,10),(0,10) as longitude, latitude and point
            // (5,5): edge (0,10) to (0,0) gives a = 50 and counts; edge (10,0) to (10,10) also
            // gives 50 but needs a < 0; accum ends at 1, so the point is inside.
            val a = (by - ay) * ax - ay * (bx - ax)
            if (lefttoright && !lefttoright_prev && a > 0)
                accum++
            if (!lefttoright && lefttoright_prev && a < 0)
                accum++
            lefttoright_prev = lefttoright
            prev = i
        }

        return (accum and 0x01) != 0
    }

    fun getIsInner(longitude:Double, latitude: Double):Boolean {
        return isPointInside(pointList, rhen.taxiandroid.protocol.MapRayonPoint(longitude, latitude))
    }

    companion object {
        private val MAPRAYON_DATA: String = "MAPRAYON_DATA";
        /**
         * A missing key or unparsable JSON is printed and returns null.
         */
        fun readUniversalInternal(in_: MapDataWrapper, j: String): MapRayon? {
            return try {
                val mapper = ObjectMapper()
                mapper.registerModule(KotlinModule())
                mapper.readValue<MapRayon>(in_.getString(MAPRAYON_DATA + "_" + j, ""), MapRayon::class.java)
            }
            catch (e:Exception) {
                e.printStackTrace();
                null
            }
        }

        /**
         * A null district writes nothing.
         */
        fun writeUniversalInternal(out_:MapDataWrapper, j:String, mr:MapRayon?) {
            try {
                if (mr != null) {
                    val mapper = ObjectMapper()
                    mapper.registerModule(KotlinModule())

                    out_.putString(MAPRAYON_DATA + "_" +j, mapper.writeValueAsString(mr))
                }
            } catch (e:Exception) {
                e.printStackTrace();
            }
        }
    }
}
