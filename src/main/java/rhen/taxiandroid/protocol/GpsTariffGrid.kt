/*
 * Holds Polygon and TariffingMatrixLine lists, skipping unknown JSON fields on read;
 * nullGpsTariffGrid is an instance with both lists empty.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class GpsTariffGrid constructor(val polygonList:List<Polygon>, val tariffingMatrix:List<TariffingMatrixLine>) :
Serializable

val nullGpsTariffGrid:GpsTariffGrid = GpsTariffGrid(emptyList<Polygon>(), emptyList<TariffingMatrixLine>())
