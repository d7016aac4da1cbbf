/*
 * Callback that delivers one message text to its implementer.
 */
package rhen.taxiandroid.ngui

interface MessageListener {
    fun onMessage(message: String)
}
