/*
 * Immutable, serializable GPS point with an id; Jackson skips unknown JSON fields when reading it.
 */
package app.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class Point(
    val idPoint: Int,
    val lat : Double,
    val lon : Double
    ) : Serializable{
}
