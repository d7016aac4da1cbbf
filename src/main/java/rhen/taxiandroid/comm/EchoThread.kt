/*
 * Keep-alive loop that starts itself when built and checks the session once a second while online.
 * When reconnectDelay has passed since the last send, it sends an echo and resets the send timer.
 * When pingInterval has passed since the last read, it reconnects.
 */
package rhen.taxiandroid.comm

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EchoThread(private val session: Session) : Thread() {
    @Volatile
    private var stopped: Boolean = false
    
    private val logger: Logger = LoggerFactory.getLogger(EchoThread::class.java)
    
    fun stopLoop() {
        stopped = true
    }
    
    override fun run() {
        // Both limits are read once, so preference changes don't reach a running loop.
        val reconnectDelay = session.prefs.reconnectDelay
        val pingInterval = session.prefs.pingInterval
        // runs until stopped or the session leaves state 3
        while (!stopped && session.state == Session.STATE_ONLINE) {
            
            if (session.timeSinceLastSend > reconnectDelay) {
                logger.debug("Echo request")

                session.sendEcho()
                session.markSendTime()
            }
            
            if (session.timeSinceLastRead > pingInterval) {
                logger.debug("Receive Timeout. Reconnecting")
                session.reconnect()
            }
            try {
                sleep(1000)
            } catch (ignored: InterruptedException) {
            
            }

        }
    }

    init {
        start()
    }
}
