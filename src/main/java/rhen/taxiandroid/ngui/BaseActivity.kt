/*
 * Base for the app's screens. It applies the theme and orientation from app settings, and while a
 * screen is in the foreground it runs two main-thread timers. One fires once, a second after
 * resume, and opens frmMessage if the session holds messages. The other polls the session's
 * pending-state queue every second and asks the session to open the main form. onPause cancels
 * both. frmMessage never schedules or cancels the message check, so it does not reopen itself.
 * onResume also records the current screen's class name in prefs.
 */
package rhen.taxiandroid.ngui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import lime.taxi.driver.id191.R
import org.slf4j.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.system.AppSettings

abstract class BaseActivity : Activity() {
    private val log = LoggerFactory.getLogger(javaClass)
    /**
     * If no session exists on first use, the !! throws. The polling methods call getInstance with
     * null checks instead, so they simply skip a tick.
     */
    val session: Session by lazy { Session.getInstance()!! }
    /**
     * A no-argument Handler binds to the looper of the thread that creates it, which is the main
     * thread for an activity.
     */
    private val messageHandler = Handler()
    private val pollHandler = Handler()
    protected lateinit var prefs: AppSettings

    /**
     * Reschedules itself every second until onPause clears pollHandler; each tick opens the main
     * form when a state is pending, and frmTemp takes it.
     */
    private fun pollPendingState() {
        val session = Session.getInstance()
        if (session != null) {
            if (!session.pendingState.isEmpty()) {
                session.openMainForm()
            }
        }

        pollHandler.postDelayed({ pollPendingState() }, 1000)
    }


    /**
     * Posted once per resume, not rescheduled, so messages are checked a single time after each
     * resume.
     */
    private val messageCheck = Runnable { showPendingMessages() }

    private fun showPendingMessages() {
        val session = Session.getInstance()
        if (session != null) {
            val msgList = session.messages
            if (msgList != null && msgList.isNotEmpty()) {
                // Started from the application context rather than the activity, which is why
                // FLAG_ACTIVITY_NEW_TASK is required.
                val intent = Intent(baseContext, frmMessage::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                application.startActivity(intent)
            }
        }
    }

    @SuppressLint("WrongConstant")
    private fun applyOrientation(orientation: Int) {
        // Values outside 0 to 3 leave requestedOrientation as it was.
        when (orientation) {
            0 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            1 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            2 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            3 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        log.debug("onCreate")
        prefs = (this.application as TaxiApplication).prefs
        // The theme is set before super.onCreate, so the layout a subclass inflates afterwards
        // already uses it.
        if (prefs.isDayTheme)
            setTheme(R.style.DayTheme)
        else
            setTheme(R.style.NightTheme)

        super.onCreate(savedInstanceState)
        applyOrientation(prefs.orientation)
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun onDestroy() {
        log.debug("onDestroy")
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        log.debug("onNewIntent")
        super.onNewIntent(intent)
    }

    override fun onPause() {
        log.debug("onPause")
        // frmMessage is excluded so it does not schedule a check that would start another copy of
        // itself.
        if (this !is frmMessage)
            messageHandler.removeCallbacksAndMessages(null)
        super.onPause()
        // Breaks the one-second reschedule chain. onResume restarts it with an immediate tick.
        pollHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        log.debug("onResume")
        if (this !is frmMessage)
            messageHandler.postDelayed(messageCheck, 1000)

        prefs.currentScreen = javaClass.name
        super.onResume()
        pollPendingState()
    }

    override fun onStart() {
        log.debug("onStart")
        val session = Session.getInstance()
        session?.tracker?.reportScreenView(this)
        super.onStart()
    }

    override fun onStop() {
        log.debug("onStop")
        super.onStop()
    }
}
