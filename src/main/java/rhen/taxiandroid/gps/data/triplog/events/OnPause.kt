/*
 * Timestamp-only trip event, tagged "pause" in JSON; unknown fields are skipped.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class OnPause(val ts: Long) : TripEvents()
