/*
 * Wraps a serializable ArrayList of TripGpsPoint values as one object.
 */
package rhen.taxiandroid.protocol

import java.io.Serializable
import java.util.ArrayList

data class TripGpsPointList (
        val pointList: ArrayList<TripGpsPoint>
        ) : Serializable
