/*
 * Trip-log event carrying a timestamped GPS point record; JSON reading skips unknown fields.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import rhen.taxiandroid.protocol.GPSPointRecord

@JsonIgnoreProperties(ignoreUnknown = true)
class OnAddGpsPoint(val ts: Long, val point: GPSPointRecord) : TripEvents()
