@file:JvmName("TaxometrSoundsKt")

package rhen.taxiandroid.protocol

/**
 * Shared value with every sound unset, usable where no sounds are configured.
 */
val nullTaxometerSounds = TaxometrSounds(null, null, null)
