/*
 * A connecting screen that polls the session once a second and closes itself as soon as
 * session.isConnected() is true. The timer thread only posts work to the status view, so the
 * attempt counter and text change on the UI thread. Both the exit button and onDestroy cancel the
 * timer, and only exit also shuts the session down.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import java.util.Timer
import java.util.TimerTask
import lime.taxi.driver.id191.R
import rhen.taxiandroid.comm.Session

class frmConnecting : BaseActivity() {
    /**
     * Holds the last value read from session.connectAttempts().
     */
    private var attempt = 0
    private var connectTimer: Timer? = null

    fun onClickBtnExit(view: View) {
        connectTimer?.let {
            it.cancel()
        }
        session.shutdown(false)
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.frmconnecting)
        val timer = Timer()
        // Refreshes the connection status once a second until connected
        timer.schedule(object : TimerTask() {
            override fun run() {
                val statusView = findViewById<TextView>(ViewIds.statusText)
                statusView.post {
                    attempt = session.connectAttempts()
                    // The attempt number is shown only from the second try on. For example, 3
                    // shows the counter line, while 1 shows only the plain message.
                    val message = if (attempt > 1) "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435...\n \u043f\u043e\u043f\u044b\u0442\u043a\u0430 #$attempt" else "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435..."
                    // Once the session is STATE_ONLINE, the login text replaces the attempt
                    // message.
                    val status = if (session.state == Session.STATE_ONLINE) "\u0412\u0445\u043e\u0434 \u0432 \u0441\u0438\u0441\u0442\u0435\u043c\u0443..." else message
                    findViewById<TextView>(ViewIds.statusText).text = status
                    if (session.isConnected()) {
                        timer.cancel()
                        finish()
                    }
                }
            }
        },
                0L, 1000L)
        // Kept so the exit button and onDestroy can stop the polling.
        connectTimer = timer
    }

    override fun onDestroy() {
        super.onDestroy()

        // The timer is cancelled even when the screen closes without the exit button, so no tick
        // runs after destroy.
        connectTimer?.cancel()
    }
}
