/*
 * Server message with caption and text; only progressTime is mutable and it defaults to zero.
 */
package rhen.taxiandroid.comm

data class ServerMessage(
    val time: Int,
    val caption: String,
    val message: String,
    val noDelay: Boolean,
    var progressTime: Int = 0
)
