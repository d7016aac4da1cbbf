/*
 * Timestamp-only trip event, tagged "finish" in JSON; unknown fields are skipped.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class OnFinish(val ts: Long) : TripEvents()
