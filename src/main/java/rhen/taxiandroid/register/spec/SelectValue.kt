/*
 * One select option pair; Select validation compares only the id.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class SelectValue(
        val id: String,
        val value: String)
