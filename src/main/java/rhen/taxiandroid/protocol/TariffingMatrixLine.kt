/*
 * Holds one tariffing matrix row: the arrival cost and added cost for a from/to polygon pair, with
 * a priority.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable
import java.math.BigDecimal

@JsonIgnoreProperties(ignoreUnknown = true)
data class TariffingMatrixLine (
    val idx: Int,
    val idPolygonFrom: Int,
    val idPolygonTo: Int,
    val costOfArrival: BigDecimal,
    val costAdd: BigDecimal,
    val priority: Int
 ): Serializable
