/*
 * Trip event, tagged "start" in JSON, holding a timestamp, an optional starting GpsCoord and the
 * tariff; a Kotlin caller that omits them gets fixedsum zero and modeCalculateForWaiting false.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.math.BigDecimal

import rhen.taxiandroid.gps.data.triplog.dto.GpsCoord
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

@JsonIgnoreProperties(ignoreUnknown = true)
class OnStart(val ts: Long,
                   val coord: GpsCoord?,
                   val tariff: TaxometrTariff,
                   val fixedsum: BigDecimal = BigDecimal.ZERO,
                   val modeCalculateForWaiting: Boolean = false) : TripEvents()
