/*
 * Trip event, tagged "setTariff" in JSON, pairing a timestamp with a TaxometrTariff; unknown
 * fields skipped.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import rhen.taxiandroid.protocol.tariff.TaxometrTariff

@JsonIgnoreProperties(ignoreUnknown = true)
class OnSetTariff(val ts: Long, val tariff: TaxometrTariff) : TripEvents()
