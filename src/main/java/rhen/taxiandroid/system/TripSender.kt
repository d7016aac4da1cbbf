/*
 * Queues finished trips and sends them to the server from a Timer that runs every 10 seconds.
 * addTrip saves each trip to TripDbHelper and the in-memory list, then restarts the timer so
 * sending starts at once. Each timer run, when the session is online, sends every queued trip and
 * rewrites storage with only the failures. A single lock guards the list and storage during these
 * updates.
 */
package rhen.taxiandroid.system

import android.content.Context
import org.slf4j.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.TripInfo
import java.util.Timer
import java.util.TimerTask

class TripSender(context: Context) {
    /**
     * The period between send attempts, in milliseconds.
     */
    private var sendPeriod = 10 * 1000
    private var tripList: MutableList<TripInfo> = ArrayList()
    private lateinit var timerSend: Timer
    private val lock = Any()

    private val logger = LoggerFactory.getLogger(TripSender::class.java)
    /**
     * The context must also implement Session, or this cast throws.
     */
    private val session: Session = context as Session

    private val tripStorage = TripDbHelper(context)
    private val legacyTripStorage = LegacyTripDbHelper(context)

    init {
        // The first run happens immediately, since the schedule delay is 0.
        startTimer()
    }

    private fun restartTimer() {
        // A cancelled Timer cannot be scheduled again, so a new Timer is created.
        timerSend.cancel()
        startTimer()
    }

    private fun startTimer() {
        timerSend = Timer()
        timerSend.schedule(object : TimerTask() {
            override fun run() {
                try {
                    sendTrips();
                } catch (e: Exception) {
                    logger.error("timerSendTrips() error ", e);
                }
            }
        }, 0, sendPeriod.toLong())
    }

    private fun sendTrips() {
        // While the session is not online, trips stay queued and the lock is not taken.
        if (session.getState() != Session.STATE_ONLINE) {
            return;
        }
        synchronized(lock) {
            logger.debug("timerSendTrips() (tripList.size()=" + tripList.size + ")")
            if (tripList.isEmpty()) {
                // An empty list is reloaded from storage, which picks up trips saved before a
                // restart.
                tripList = ArrayList(tripStorage.trips)
            }
            val listAfterSending: MutableList<TripInfo> = ArrayList()
            for (trip in tripList) {
                logger.debug("trySendTrip from List: $trip")
                val sentTrip = session.sendTripFinished(trip)
                if (!sentTrip) listAfterSending.add(trip)
            }
            // Storage is wiped and then refilled with only the unsent trips; sent trips are
            // removed, and the older trip database is cleared on every run.
            tripStorage.clearTrips()
            legacyTripStorage.clearTrips()
            for (trip in listAfterSending) {
                tripStorage.addTrip(trip)
            }
            tripList = listAfterSending
        }
    }

    fun addTrip(trip: TripInfo) {
        synchronized(lock) {
            tripStorage.addTrip(trip)
            tripList.add(trip)
            // Restarting the timer triggers an immediate send attempt that includes the new trip.
            restartTimer()
        }
    }

    fun stopTimer() {
        timerSend.cancel()
    }

    /**
     * Looks up the token among stored trips by uuid, not in the in-memory list.
     */
    fun hasTrip(tripToken: String): Boolean {
        synchronized(lock) {
            var i = 0
            val list = tripStorage.trips
            while (i < list.size) {
                if (tripToken == list[i].uuid) {
                    return true
                }
                i++
            }

        }
        return false
    }
}
