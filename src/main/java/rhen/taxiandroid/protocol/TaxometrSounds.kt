/*
 * Holds three nullable strings for the welcome sound and the sounds before and after the trip
 * cost, plus a shared instance with all of them null.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class TaxometrSounds(
    val welcome: String?,
    val beforeTripCost: String?,
    val afterTripCost: String?
): Serializable

/**
 * A shared instance with every sound unset.
 */
val nullTaxometerSounds = TaxometrSounds(null, null, null)
