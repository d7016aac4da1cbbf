/*
 * Trip event tagged "waitModeChange"; its flag is written and read under the JSON name "activate",
 * not isActivate.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class OnWaitModeChange(val ts: Long, @JsonProperty(value = "activate") val isActivate: Boolean) : TripEvents()
