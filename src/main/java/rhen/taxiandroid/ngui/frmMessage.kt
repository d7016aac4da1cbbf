/*
 * Displays queued ServerMessage entries from session.messages one at a time, always taking the
 * last entry in the list, and closes once the list is empty. A one-second countdown on the shared
 * handler increments the message's progressTime and moves to the next message when progressTime
 * reaches time. Unless noDelay is set, the exit button stays disabled until three seconds of
 * progressTime have passed. Exit and back remove the current message, and every load clears all
 * pending handler tasks first.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import lime.taxi.driver.id191.R
import rhen.taxiandroid.comm.ServerMessage

class frmMessage : BaseActivity() {

    private val handler = Handler()
    private var currentMessage: ServerMessage? = null
    /**
     * The shortest time, in milliseconds, that a message without noDelay must stay on screen
     * before the exit button becomes usable.
     */
    private val waitMillis: Long = 3000

    private fun loadNextMessage(removeCurrent: Boolean = false) {
        // Without this clearing, the countdown from the previous load would keep running next to
        // the new one, and the message would tick twice per second.
        handler.removeCallbacksAndMessages(null)  // сбрасываем таймер

        if (removeCurrent)
            session.messages.remove(currentMessage)

        if (session.messages.isNotEmpty()) {
            currentMessage = session.messages.last()
            currentMessage?.let { msg ->
                skipWait = msg.noDelay

                findViewById<TextView>(ViewIds.captionText).text = msg.caption
                findViewById<TextView>(ViewIds.captionText).isClickable = true
                findViewById<TextView>(ViewIds.messageText).text = msg.message
                findViewById<TextView>(ViewIds.messageText).isClickable = true

                if (skipWait) {
                    findViewById<Button>(ViewIds.exitButton).isEnabled = true
                } else {
                    // Кнопка "Выйти" недоступна до истечения времени ожидания
                    val remainingMillis = waitMillis - (msg.progressTime * 1000)
                    if (remainingMillis > 0) {
                        findViewById<Button>(ViewIds.exitButton).isEnabled = false
                        handler.postDelayed({
                            findViewById<Button>(ViewIds.exitButton).isEnabled = true
                        }, remainingMillis)
                    } else findViewById<Button>(ViewIds.exitButton).isEnabled = true
                }

                // Runs the first tick at once, so progressTime goes up as soon as the message is
                // shown.
                countdownRunnable.run()
            }
        }
        else finish()
    }

    private val countdownRunnable = object : Runnable {
        override fun run() {
            currentMessage?.let { msg ->
                msg.progressTime++
                val remaining = msg.time - msg.progressTime
                // With time 10, the tenth tick loads the next message and returns without posting
                // itself again.
                if (msg.progressTime >= msg.time) {
                    loadNextMessage(removeCurrent = true)
                    return
                } else {
                    findViewById<Button>(ViewIds.exitButton).text = "ВЫЙТИ($remaining)"
                }
            }
            handler.postDelayed(this, 1000)
        }
    }

    private var skipWait = false

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent shows the newest message without removing the current one, which keeps its
        // progressTime.
        loadNextMessage()
    }

    fun onbtnClickExit(v: View?) {
        loadNextMessage(true)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(0,0)
        setContentView(R.layout.frmmessage)

        loadNextMessage()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onBackPressed() {
        // Back behaves like the exit button and removes the current message, even while the exit
        // button is still disabled.
        onbtnClickExit(null)
    }

}
