/*
 * Trip event, tagged "gpscoord" in JSON, pairing a timestamp with one GpsCoord; unknown fields
 * skipped.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import rhen.taxiandroid.gps.data.triplog.dto.GpsCoord

@JsonIgnoreProperties(ignoreUnknown = true)
class OnGpsCoord(val ts: Long, val coord: GpsCoord) : TripEvents()
