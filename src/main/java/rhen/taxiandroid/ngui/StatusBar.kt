/*
 * A status strip for the driver screen that shows GPS state and satellite count, network state,
 * server-clock time, battery level, pending preliminary orders, a dynamic coefficient and shift
 * time left. Construction inflates the layout, wires the tap handlers and runs a first refresh
 * with the order sound turned off. After that, refresh() redraws every indicator from the session
 * and prefs; a tap on the preliminary-orders panel also calls it. Battery values come from a
 * broadcast receiver that only stores fields, so they show up on the next refresh. Remaining shift
 * time comes from computeRemaining, which feeds the progress bar, its short label and the tap
 * dialog.
 */
package rhen.taxiandroid.ngui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import app.model.TripTracker

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import lime.taxi.driver.id191.R

import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.ShiftPeriod
import rhen.taxiandroid.system.ServerClock
import rhen.taxiandroid.system.SoundPlayer

class StatusBar(context: Context) : RelativeLayout(context) {
    /**
     * Percent from 0 to 100 once the receiver has scaled it; it starts at 0, so the lowest battery
     * icon shows until the first broadcast arrives.
     */
    private var batteryLevel = 0
    private var plugged = false
    /**
     * Preliminary-order count from the previous refresh; the sound plays only when the count rises
     * above it.
     */
    private var lastOrderCount = 0
    /**
     * False only during the first refresh started from initViews, so orders already pending do not
     * play a sound; refresh sets it back to true at its end.
     */
    private var shouldNotify = true
    private val batteryReceiver = BatteryReceiver()
    /**
     * The formatter is built on first use, so the time zone offset is read from prefs at that
     * moment and kept for the life of this view.
     */
    private val dateFormatLazy: kotlin.Lazy<SimpleDateFormat> = kotlin.lazy(DateFormatFactory.instance)
    private val sdf: SimpleDateFormat
        get() = dateFormatLazy.value

    /**
     * Needs the application object to be a TaxiApplication, otherwise construction fails with a
     * ClassCastException.
     */
    private val prefs = (context.applicationContext as TaxiApplication).prefs
    private val notifier: SoundPlayer

    private class ToClosedShiftData(val percent: Int, val day: Int, val hour: Int, val min: Int) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ToClosedShiftData) return false

            if (percent != other.percent) return false
            if (day != other.day) return false
            if (hour != other.hour) return false
            if (min != other.min) return false

            return true
        }

        override fun hashCode(): Int {
            var result = percent
            result = 31 * result + day
            result = 31 * result + hour
            result = 31 * result + min
            return result
        }


        override fun toString(): String {
            return "ToClosedShiftData(percent=$percent, day=$day, hour=$hour, min=$min)"
        }

    }


    // Time left until the shift ends: share of the whole shift in percent and days/hours/minutes
    private fun computeRemaining(now: Date, shiftPeriod: ShiftPeriod): ToClosedShiftData {

        if (now < shiftPeriod.endTime) {
            val diff = shiftPeriod.endTime.time - now.time
            // Percent is the share of the whole shift still left, not the share used: an 8 h shift
            // with 2 h left gives 2/8*100 = 25.
            var percent = (diff.toFloat() / (shiftPeriod.endTime.time - shiftPeriod.startTime.time) * 100).toInt()
            // Days are truncated, and hours and minutes come from what is left: a diff of 1 day 3
            // h 30 min 40 s gives day 1, hour 3, min 30, with the seconds dropped.
            val day = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS).toInt()
            val hour = TimeUnit.HOURS.convert(diff - day * 86400000L, TimeUnit.MILLISECONDS).toInt()
            val hourRemainder = diff - day * 86400000L - hour * 3600000L
            var min = TimeUnit.MINUTES.convert(hourRemainder, TimeUnit.MILLISECONDS).toInt()
            // Less than a minute left would read as all zeros, which callers treat as closed, so
            // it is shown as 1 min; 40 s left gives min 1.
            if (day == 0 && hour == 0 && min == 0 && hourRemainder > 0L) {
                min = 1
            }
            // Integer truncation can zero the percent on long shifts while time remains: 10 h left
            // of a 100-day shift is 0.41, so it is raised to 1 to keep the bar from looking empty.
            if (percent == 0 && (day != 0 || hour != 0 || min != 0)) {
                percent = 1
            }
            return ToClosedShiftData(percent = percent, day = day, hour = hour, min = min)
        } else {
            // At or after the end time every field is 0, and callers treat that as a closed shift.
            return ToClosedShiftData(percent = 0, day = 0, hour = 0, min = 0)
        }

    }

    private fun initViews() {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflation has to come before any findViewById call below.
        layoutInflater.inflate(R.layout.statusbar, this)
        // prefs.session!! throws if the session is not set yet; the toast appears only when a
        // confirmed order is queued, and the panel is redrawn on every tap.
        findViewById<RelativeLayout>(ViewIds.precommandsPanel).setOnClickListener { v ->
            val state = prefs.session!!.clientState
            if (state.hasNotCompleteOrder) {
                Toast.makeText(context, "У Вас в очереди 1 подтвержденный заказ", Toast.LENGTH_LONG).show()
            }
            refresh()
        }
        findViewById<LinearLayout>(ViewIds.dynKoefPanel).setOnClickListener { v ->
            if (prefs.isShowDynKoef && prefs.isShowDynKoefDetail) {
                val i = Intent(getContext(), frmNews::class.java).putExtra("showtype", 4)
                getContext().startActivity(i)
            }
        }
        findViewById<RelativeLayout>(ViewIds.shiftPanel).setOnClickListener { v ->
            val session = (context as BaseActivity).session
            val period = session.clientState.shiftPeriod
            if (period != null) {
                val now = ServerClock.getNow()
                val toClosedData = computeRemaining(now, period)
                var title: String
                var message = StringBuilder()
                val start = sdf.format(period.startTime)
                val end = sdf.format(period.endTime)
                // All three fields are zero only when computeRemaining took its past-the-end
                // branch, since a positive remainder always yields at least 1 min.
                if (toClosedData.day == 0 && toClosedData.hour == 0 && toClosedData.min == 0) {
                    title = "Смена закрыта"
                    message.append("Начало: $start")
                    message.append("\nОкончание: $end")

                } else {
                    title = "Смена открыта"
                    // With more than 99 days left only the start is shown, which matches the full
                    // bar and empty label in updateShiftProgress.
                    if (toClosedData.day > 99) {
                        message.append("Начало: $start")
                    } else {
                        message.append("Осталось")
                        if (toClosedData.day > 0) {
                            message.append(" ${toClosedData.day} дн. ${toClosedData.hour} ч.")
                        } else if (toClosedData.hour > 0) {
                            message.append(" ${toClosedData.hour} ч.")
                        }
                        message.append(" ${toClosedData.min} мин.")
                        message.append("\nНачало: $start")
                        message.append("\nОкончание: $end")
                    }
                }
                session.showMessage(10, title, message.toString());
            }

        }
        // The first refresh must run with notifications off; refresh itself turns them back on
        // afterwards.
        shouldNotify = false
        refresh()
    }

    fun registerBatteryReceiver(context: Context) {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state right after it registers.
        context.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    fun unregisterBatteryReceiver(context: Context) {
        // Must be paired with an earlier register on the same context; unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        context.unregisterReceiver(batteryReceiver)
    }

    fun refresh() {
        // Touches views directly, so call it on the UI thread; the context must be a BaseActivity.
        val session = (context as BaseActivity).session
        if (session.getGpsMeter().signal === TripTracker.SignalState.GoodSignal) { //GPS
            (findViewById<View>(ViewIds.gpsIcon) as ImageView).setImageResource(R.drawable.satellite_black)
        } else {
            (findViewById<View>(ViewIds.gpsIcon) as ImageView).setImageResource(R.drawable.satellite_red)
        }
        //GPS satellites
        if (session.getGpsMeter().satelliteCount < 10) {
            // One-digit satellite counts use 14 sp text with 13 dp top padding, while two or more
            // digits use 11 sp text and 16 dp padding; setTextSize(float) takes sp.
            var textSizeDp = 14f;
            findViewById<TextView>(ViewIds.satelliteCountText).setTextSize(textSizeDp);
            var xDp = 22f;
            var yDp = 13f;
            // applyDimension turns dp into pixels for this screen: 22 dp at density 2.0 gives 44
            // px.
            var x = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xDp, getResources().getDisplayMetrics()).toInt();
            var y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yDp, getResources().getDisplayMetrics()).toInt();
            findViewById<TextView>(ViewIds.satelliteCountText).setPadding(x, y, 0, 0);
        } else {
            var textSizeDp = 11f;
            findViewById<TextView>(ViewIds.satelliteCountText).setTextSize(textSizeDp);
            var xDp = 22f;
            var yDp = 16f;
            var x = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xDp, getResources().getDisplayMetrics()).toInt();
            var y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yDp, getResources().getDisplayMetrics()).toInt();
            findViewById<TextView>(ViewIds.satelliteCountText).setPadding(x, y, 0, 0);
        }
        findViewById<TextView>(ViewIds.satelliteCountText).setText(Integer.toString(session.getGpsMeter().satelliteCount));
        //GPRS
        if (session.getState() == Session.STATE_ONLINE) {
            (findViewById<View>(ViewIds.gprsIcon) as ImageView).setImageResource(R.drawable.gprs_on)
        } else {
            (findViewById<View>(ViewIds.gprsIcon) as ImageView).setImageResource(R.drawable.gprs_off)
        }
        //Current time
        val cal = Calendar.getInstance()
        // The time comes from the server clock in the configured offset zone, not from the device
        // clock or zone.
        cal.setTimeZone(TimeZone.getTimeZone("GMT+" + session.getPrefs().timeZoneOffset))
        cal.setTime(ServerClock.getNow())
        val timeView = findViewById<View>(ViewIds.timeText) as TextView
        timeView.text = "" + OrderRecord.normalize(cal.get(Calendar.HOUR_OF_DAY)) + ":" + OrderRecord.normalize(cal.get(Calendar.MINUTE))
        //Battery
        if (plugged) {
            (findViewById<View>(ViewIds.batteryIcon) as ImageView).setImageResource(R.drawable.battery_plugged)
        } else {
            // Buckets: up to 20 gives battery_1, 21–40 battery_2, 41–60 battery_3, 61–80 battery_4
            // and 81–100 full; a value above 100 matches no branch and leaves the old icon.
            if (batteryLevel <= 20) (findViewById<View>(ViewIds.batteryIcon) as ImageView).setImageResource(R.drawable.battery_1) else if (batteryLevel > 20 && batteryLevel <= 40) (findViewById<View>(ViewIds.batteryIcon) as ImageView).setImageResource(R.drawable.battery_2) else if (batteryLevel > 40 && batteryLevel <= 60) (findViewById<View>(ViewIds.batteryIcon) as ImageView).setImageResource(R.drawable.battery_3) else if (batteryLevel > 60 && batteryLevel <= 80) (findViewById<View>(ViewIds.batteryIcon) as ImageView).setImageResource(R.drawable.battery_4) else if (batteryLevel > 80 && batteryLevel <= 100) (findViewById<View>(ViewIds.batteryIcon) as ImageView).setImageResource(R.drawable.battery_full)
        }
        //Precommands
        if (prefs.session!!.getClientState().hasNotCompleteOrder) {
            // A confirmed order in the queue takes priority: the panel is shown with a green clock
            // and the count is hidden.
            findViewById<RelativeLayout>(ViewIds.precommandsPanel).visibility = View.VISIBLE
            (findViewById<View>(ViewIds.predvarCountText) as TextView).visibility = View.INVISIBLE
            (findViewById<View>(ViewIds.clockIcon) as ImageView).setImageDrawable(resources.getDrawable(R.drawable.clock_green))
        } else {
            (findViewById<View>(ViewIds.clockIcon) as ImageView).setImageDrawable(resources.getDrawable(R.drawable.clock_black))
            (findViewById<View>(ViewIds.predvarCountText) as TextView).text = "" + session.getPredvarCount()
            (findViewById<View>(ViewIds.predvarCountText) as TextView).visibility = View.VISIBLE
            // With no confirmed order, the panel is hidden when there are no preliminary orders
            // and shown with the count otherwise.
            if (session.getPredvarCount() > 0) {
                findViewById<RelativeLayout>(ViewIds.precommandsPanel).visibility = View.VISIBLE
                // A count going from 2 to 3 plays the sound, while 3 to 3 or 3 to 2 does not, and
                // nothing plays during the first refresh.
                if (session.getPredvarCount() > lastOrderCount && shouldNotify) {
                    notifier.playFreePreview(prefs.soundFreeOrder)
                }
                // Same sizing rule as the satellite count, but with 20 dp or 18 dp left padding.
                if (session.getPredvarCount() < 10) {
                    var textSizeDp = 14f;
                    findViewById<TextView>(ViewIds.predvarCountText).setTextSize(textSizeDp);
                    var xDp = 20f;
                    var yDp = 13f;
                    var x = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xDp, getResources().getDisplayMetrics()).toInt();
                    var y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yDp, getResources().getDisplayMetrics()).toInt();
                    findViewById<TextView>(ViewIds.predvarCountText).setPadding(x, y, 0, 0);
                } else {
                    var textSizeDp = 11f;
                    findViewById<TextView>(ViewIds.predvarCountText).setTextSize(textSizeDp);
                    var xDp = 18f;
                    var yDp = 16f;
                    var x = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xDp, getResources().getDisplayMetrics()).toInt();
                    var y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yDp, getResources().getDisplayMetrics()).toInt();
                    findViewById<TextView>(ViewIds.predvarCountText).setPadding(x, y, 0, 0);
                }
            } else {
                findViewById<RelativeLayout>(ViewIds.precommandsPanel).visibility = View.INVISIBLE
            }
        }
        // This is stored on every refresh, including while a confirmed order hides the count, so a
        // rise during that time does not play the sound later.
        lastOrderCount = session.getPredvarCount()
        //Dynkoefs
        if (prefs.isShowDynKoef) {
            findViewById<LinearLayout>(ViewIds.dynKoefPanel).visibility = View.VISIBLE
            // One decimal place is always shown: 12 becomes "12.0" and 1.5 stays "1.5".
            val df = DecimalFormat("##0.0")
            (findViewById<View>(ViewIds.dynKoefText) as TextView).text = df.format(session.getClientState().getDynKoef())
            // The background colour follows the sign of gradeDynKoef: negative gives Red, positive
            // Green and zero Yellow.
            if (session.clientState.gradeDynKoef < 0) findViewById<LinearLayout>(ViewIds.dynKoefPanel).setBackgroundColor(resources.getColor(R.color.Red)) else if (session.clientState.gradeDynKoef > 0) findViewById<LinearLayout>(ViewIds.dynKoefPanel).setBackgroundColor(resources.getColor(R.color.Green)) else findViewById<LinearLayout>(ViewIds.dynKoefPanel).setBackgroundColor(resources.getColor(R.color.Yellow))
        } else {
            findViewById<LinearLayout>(ViewIds.dynKoefPanel).visibility = View.INVISIBLE
        }
        shouldNotify = true
        val shiftPeriod = session.getClientState().getShiftPeriod()
        if (shiftPeriod != null) {
            updateShiftProgress(shiftPeriod)
        } else {
            // GONE also removes the panel from the layout, unlike the INVISIBLE used for the other
            // panels.
            findViewById<RelativeLayout>(ViewIds.shiftPanel).visibility = View.GONE
        }
    }

    /**
     * Shows the shift panel and redraws the bar and label for the current server time; refresh
     * calls it whenever a shift period exists.
     */
    fun updateShiftProgress(shiftPeriod: ShiftPeriod) {
        findViewById<RelativeLayout>(ViewIds.shiftPanel).visibility = View.VISIBLE
        val now = ServerClock.getNow()
        val toClosedData = computeRemaining(now, shiftPeriod)
        // With more than 99 days left the bar is full and the label empty, so no day count over
        // two digits is ever shown.
        if (toClosedData.day > 99) {
            findViewById<ProgressBar>(ViewIds.shiftProgressBar).setProgress(100)
            (findViewById<View>(ViewIds.shiftRemainingText) as TextView).text = ""
        } else {
            // The label shows only the largest nonzero unit, for example "2д", "5ч" or "30м"; a
            // closed shift shows "0м" with an empty bar.
            findViewById<ProgressBar>(ViewIds.shiftProgressBar).setProgress(toClosedData.percent)
            (findViewById<View>(ViewIds.shiftRemainingText) as TextView).text = (if (toClosedData.day > 0) toClosedData.day.toString() + "д" else if (toClosedData.hour > 0) toClosedData.hour.toString() + "ч" else toClosedData.min.toString() + "м")
        }
    }

    /**
     * Function object handed to lazy; the single shared instance builds a new formatter on each
     * invoke, so every StatusBar gets its own SimpleDateFormat.
     */
    private class DateFormatFactory : () -> SimpleDateFormat {
        override fun invoke(): SimpleDateFormat {
            val dateFormat = SimpleDateFormat("HH:mm dd.MM.yyyy")
            // The zone is read from prefs when the formatter is built, so it matches the clock
            // zone used in refresh at that moment.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + TaxiApplication.getApplication().prefs.timeZoneOffset))
            return dateFormat
        }

        companion object {
            val instance = DateFormatFactory()
        }
    }

    /**
     * Inner class so that it can write the outer view's battery fields; it only stores values and
     * never redraws.
     */
    private inner class BatteryReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0)
                val plugParam = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                // The level is scaled to percent in float arithmetic: level 45 on scale 50 gives
                // 90.
                batteryLevel = (batteryLevel.toFloat() / scale.toFloat() * 100).toInt()
                // Any nonzero plug type, whether AC, USB or wireless, counts as plugged and shows
                // the plugged icon at every level.
                plugged = plugParam != 0
            }
        }
    }

    init {
        // The property initializers above, including prefs and batteryReceiver, have already run
        // here, and notifier is set before initViews starts the first refresh.
        notifier = TaxiApplication.getApplication().soundPlayer;
        initViews()
    }
}
