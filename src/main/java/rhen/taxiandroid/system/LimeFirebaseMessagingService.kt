/*
 * Handles incoming push messages. It logs their sender and payloads, then opens the message screen
 * as a new task, passing selected data fields as extras, and plays a beep.
 */
package rhen.taxiandroid.system

import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.frmFcmMessage

class LimeFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        logger.debug("From: " + remoteMessage.from)

        // Check if message contains a data payload.
        if (remoteMessage.data.size > 0) {
            logger.debug("Message data payload: " + remoteMessage.data)
            // Only logs; no other work is done for data payloads here.
            shortLivedTaskDone()
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            logger.debug("Message Notification Body: " + remoteMessage.notification?.body)
        }

        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
        val notificationIntent = Intent(this, frmFcmMessage::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Only the known data fields are passed on to the message screen
        for (key in remoteMessage.data.keys) {
            // Other keys are ignored; a message without data still opens the screen, just with no
            // extras.
            when (key) {
                "title", "body", "payload", "payloadtype" -> notificationIntent.putExtra(key, remoteMessage.data[key])
            }
        }

        startActivity(notificationIntent)
        TaxiApplication.getApplication().soundPlayer.playBeep()
    }

    private fun shortLivedTaskDone() {
        logger.debug("Short lived task is done.")
    }

    /**
     * Declared after the methods but initialized at construction, before any callback runs.
     */
    private val logger: Logger = LoggerFactory.getLogger(LimeFirebaseMessagingService::class.java)
}
