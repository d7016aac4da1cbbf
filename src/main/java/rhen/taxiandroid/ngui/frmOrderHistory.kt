/*
 * Shows a finished order from session.historyOrder() on a layout that reuses the order-accept view
 * ids, and counts down the order's waiting window. onCreate fills the fields once by appending
 * order values to the layout's initial label texts and hides the rating views. It then starts a
 * Timer that ticks every second on its own thread and posts each recomputed remaining time to the
 * timer view. onDestroy cancels the Timer.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.sql.Time
import java.util.Timer
import java.util.TimerTask

import lime.taxi.driver.id191.R

import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.system.ServerClock

class frmOrderHistory : BaseActivity() {
    private var refreshTimer: Timer? = null
    private lateinit var time: Time

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.frmorderhistory)
        // One Time object is reused by every tick; it is written only inside the posted block on
        // the UI thread.
        time = Time(0)
        applyColors()
        val order = session.historyOrder()
        showOrderDetails(order)
        refreshTimer = Timer()
        refreshTimer?.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on the Timer's own thread, so the view update is posted to the UI
                // thread.
                findViewById<TextView>(R.id.frmorderaccept_txtTimer).post {
                    // Remaining time is the finish time plus the waiting minutes minus server
                    // time. With waiting 5 and a finish two minutes ago it is 300000 - 120000 =
                    // 180000, shown as "03:00 сек.". After the window passes it goes negative, for
                    // example "-00:30 сек.".
                    time.time = order.finishOrderTime.time + order.waiting * 60000 - ServerClock.getNow().time
                    findViewById<TextView>(R.id.frmorderaccept_txtTimer).text = "Таймер: ${formatElapsed(time.time)}"
                }
            }
        }, 0, 1000)

    }

    private fun applyColors() {
        var accentColor = resources.getColor(R.color.Green)
        if (!prefs.isDayTheme) {
            accentColor = resources.getColor(R.color.Green_dark)
            findViewById<LinearLayout>(R.id.frmOrderAccept).setBackgroundColor(resources.getColor(R.color.Black))
        }
        findViewById<TextView>(R.id.frmorderaccept_txtClient).setBackgroundColor(accentColor)
        findViewById<TextView>(R.id.frmorderaccept_txtComment).setBackgroundColor(accentColor)
        findViewById<TextView>(R.id.frmorderaccept_txtTo).setBackgroundColor(accentColor)
    }

    private fun showOrderDetails(order: OrderRecord) {
        // Each field appends to the current text, so this must run once per activity; a second
        // call would duplicate the values.
        findViewById<TextView>(R.id.frmorderaccept_txtComment).text = findViewById<TextView>(R.id.frmorderaccept_txtComment).text.toString() + order.comment

        findViewById<TextView>(R.id.frmorderaccept_txtFrom).text = findViewById<TextView>(R.id.frmorderaccept_txtFrom).text.toString() + order.from
        findViewById<TextView>(R.id.frmorderaccept_txtTo).text = findViewById<TextView>(R.id.frmorderaccept_txtTo).text.toString() + order.to
        findViewById<TextView>(R.id.frmorderaccept_txtCategory).text = findViewById<TextView>(R.id.frmorderaccept_txtCategory).text.toString() + order.phoneCat
        findViewById<TextView>(R.id.frmorderaccept_txtClient).text = findViewById<TextView>(R.id.frmorderaccept_txtClient).text.toString() + order.fio
        findViewById<TextView>(R.id.frmorderaccept_txtStatus).text = findViewById<TextView>(R.id.frmorderaccept_txtStatus).text.toString() + order.statusComplete

        findViewById<TextView>(R.id.frmorderaccept_lblInfoRating).visibility = View.GONE
        findViewById<ImageView>(R.id.frmorderaccept_imgRatingStar).visibility = View.GONE
        findViewById<TextView>(R.id.frmorderaccept_txtRatingCnt).visibility = View.GONE
    }

    /**
     * Same formatting as the order-accept screen: absolute mm:ss with a leading minus for negative
     * spans, and the over-an-hour text from 60 minutes in either direction.
     */
    fun formatElapsed(millis: Long): String? {
        val minutes = (millis / 60000).toInt()
        val seconds = ((millis - minutes * 60000) / 1000).toInt()
        if (Math.abs(minutes) >= 60) return "Прошло больше часа"
        var mStr = Math.abs(minutes).toString()
        var sStr = Math.abs(seconds).toString()
        if (mStr.length == 1) mStr = "0$mStr"
        if (sStr.length == 1) sStr = "0$sStr"
        var prefix = ""
        if (millis < 0) prefix = "-"
        mStr = "$prefix$mStr:$sStr"

        return "$mStr сек."
    }

    fun onClickBtnCansel(view: View) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks once the activity is gone.
        refreshTimer?.cancel()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when( keyCode ) {
            KeyEvent.KEYCODE_BACK -> true
            KeyEvent.KEYCODE_HOME -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
