/*
 * Trip event, tagged "result" in JSON, pairing a timestamp with a TripResult; unknown fields
 * skipped.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import rhen.taxiandroid.gps.data.triplog.dto.TripResult

@JsonIgnoreProperties(ignoreUnknown = true)
class OnResult(val ts: Long, val tripResult: TripResult) : TripEvents()
