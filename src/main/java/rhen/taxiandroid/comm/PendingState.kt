/*
 * Value pair of a state code and a sub-state code, compared by content.
 */
package rhen.taxiandroid.comm

data class PendingState(val state: Int, val subState: Int)
