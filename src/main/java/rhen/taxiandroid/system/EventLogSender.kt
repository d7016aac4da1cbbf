/*
 * Queues app log packets and sends them from a timer thread while the session is online. enqueue
 * adds to the pending list under pendingLock and restarts the timer, whose task runs at once and
 * then every interval. Each run moves the pending packets into the sending list. Packets that
 * sendAppPacket rejects are kept there for the next run.
 */
package rhen.taxiandroid.system

import android.content.Context

import java.util.Timer
import java.util.TimerTask

import org.slf4j.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketAppLogEventRequest

class EventLogSender(context: Context) {
    private val logger = LoggerFactory.getLogger(EventLogSender::class.java)
    /**
     * The context must be the Session itself, or this cast throws at construction.
     */
    private val session: Session = context as Session
    private var timer: Timer? = null
    private var interval = 10*1000 //10 sec

    private var pendingEvents = ArrayList<PacketAppLogEventRequest>()
    private var sendingEvents = ArrayList<PacketAppLogEventRequest>()
    private val pendingLock = Any()
    private val sendLock = Any()

    init {
        rescheduleTimer()
    }

    private fun rescheduleTimer() {
        if (timer != null)
            timer!!.cancel()

        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                // sendLock keeps runs of sendEvents from overlapping, since a cancelled Timer does
                // not stop a task already running while the new Timer starts its own.
                synchronized(sendLock, {
                    sendEvents()
                })
            }
        }, 0, getInterval().toLong())
    }

    private fun sendEvents() {
        // While offline nothing moves, so packets stay pending and are retried on the next tick.
        if (session.state != Session.STATE_ONLINE) {
            return
        }

        synchronized(pendingLock, {
            sendingEvents.addAll(pendingEvents)
            pendingEvents.clear()
        })

        logger.debug("sendEvents start count:" + sendingEvents.size)
        val sendListAgain = ArrayList<PacketAppLogEventRequest>()

        for (packet in sendingEvents) {
            if (!session.sendAppPacket(packet)) {
                sendListAgain.add(packet)
            }
        }
        logger.debug("sendLogEvents finish count:" + sendingEvents.size)
        sendingEvents = sendListAgain
    }

    fun enqueue(eventEx: PacketAppLogEventRequest) {
        var event = eventEx
        // An orderId of -1 becomes null in a copy that keeps time, type and message.
        if (event.orderId != null && event.orderId == -1) {
            event = PacketAppLogEventRequest(null, event.time, event.type, event.message)
        }

        synchronized(pendingLock, {
            pendingEvents.add(event)
            rescheduleTimer()
        })

    }

    fun getInterval(): Int {
        return interval
    }
}
