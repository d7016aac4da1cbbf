/*
 * Shows the order being handled and keeps it current: refreshLoop redraws once a second, and it
 * restarts at once whenever the session reports an order change, because orderListener posts onto
 * handler. Each redraw reads session.clientState.orderRecord and the state numbers. It fills text
 * views from label prefixes captured in onCreate, shows rating and cost, refreshes the status bar
 * and may raise the wait-expired dialog. The left button either returns the session to state 0 or
 * loads the order into gpsMeter and moves to state -2. onDestroy undoes the listener, the pending
 * refresh and the dialog that onCreate and the loop set up.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.math.BigDecimal
import java.text.DecimalFormat

import lime.taxi.driver.id191.R

import app.currency.format.CurrencyCode
import app.format.FormatSet


import org.slf4j.LoggerFactory
import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord

class frmOrderAccept : BaseActivity() {
    private val logger = LoggerFactory.getLogger(frmOrderAccept::class.java)
    private lateinit var statusBar:StatusBar
    /**
     * The label prefixes are read once in onCreate from the layout's initial texts. Each redraw
     * sets the text to prefix plus current value, so repeated refreshes replace the text rather
     * than pile it up. They must be set before the first refreshLoop, or the lateinit access
     * throws.
     */
    private lateinit var strCommentsBeg:String
    private lateinit var strToBeg:String
    private lateinit var strCategoryBeg:String
    private lateinit var strClientBeg:String
    private lateinit var strStatusBeg:String
    private lateinit var strFromBeg:String
    /**
     * Created with the activity, so posted refreshes run on the thread that built it (the main
     * thread) and may touch views; refreshLoop keeps at most one refresh pending on it.
     */
    private val handler = Handler()
    /**
     * Built by gpsMeter the first time it is needed and reused for later displays; onDestroy
     * dismisses it.
     */
    private var alertDialog: AlertDialog? = null


    /**
     * Posts instead of redrawing directly, so the redraw runs on handler's thread whatever thread
     * delivers the change; the posted refreshLoop redraws at once and restarts the one-second
     * cadence.
     */
    private val orderListener: (OrderRecord) -> Unit = {
        handler.post {
            refreshLoop()
        }
    }

    /**
     * Acts only while gpsMeter.waitDialogShown is set. If the order no longer allows wait-time
     * charging, the flag is cleared instead, so later ticks skip this. The beep and show happen
     * only when the dialog is not already visible, which keeps the once-a-second refresh from
     * beeping again and again. If createWaitExpiredDialog returns null, nothing is shown and
     * creation is tried again on the next tick.
     */
    private fun showWaitTimeDialog() {
        val orderStatus = session.clientState.orderRecord
        if (session.gpsMeter.waitDialogShown)
            if (orderStatus.isCanTaxWaitTime) {
                if (alertDialog == null)
                    alertDialog = session.gpsMeter.createWaitExpiredDialog(this)
                if (alertDialog != null)
                    if (!alertDialog!!.isShowing) {
                        session.notifier().playBeep()
                        alertDialog!!.show()
                    }
            } else
                session.gpsMeter.waitDialogShown = false
    }

    /**
     * Shows the cost row only for a known cost type with a positive value; otherwise the row's
     * visibility is left as it was. Approximate costs get the type's sign in front of the short
     * currency string, which is formatted with prefs.currency.
     */
    private fun showCost() {
        val (value, costType) = session.clientState.orderRecord.orderCostRecord

        if (costType != OrderCostType.UNKNOWN && value > BigDecimal.ZERO) {
            val format = FormatSet(CurrencyCode.of(prefs.currency))
            findViewById<LinearLayout>(R.id.frmorderaccept_lyCalcCost).visibility = View.VISIBLE
            var s = format.currencyFormatter.formatShort(value)
            if (costType == OrderCostType.APPROXIMATE)
                s = costType.sign + s
            findViewById<TextView>(R.id.frmorderaccept_txtCalcCost).text = s
        }
    }

    private fun showOrderInfo() {
        val orderStatus = session.clientState.orderRecord

        // The region line appears only when the order's district differs from the driver's current
        // one; otherwise it is hidden.
        if (orderStatus.idxDistrict != prefs.currentDistrict.idx) {
            findViewById<TextView>(R.id.frmorderaccept_lblDistrictName).text =
                    "Регион: " + prefs.getDistrictName(orderStatus.idxDistrict)
            findViewById<TextView>(R.id.frmorderaccept_lblDistrictName).visibility = View.VISIBLE
        } else
            findViewById<TextView>(R.id.frmorderaccept_lblDistrictName).visibility = View.GONE
        findViewById<TextView>(R.id.frmorderaccept_txtComment).text = strCommentsBeg + orderStatus.comment
        findViewById<TextView>(R.id.frmorderaccept_txtTo).text = strToBeg + orderStatus.to
        findViewById<TextView>(R.id.frmorderaccept_txtCategory).text = strCategoryBeg + orderStatus.phoneCat
        findViewById<TextView>(R.id.frmorderaccept_txtClient).text = strClientBeg + orderStatus.fio
        findViewById<TextView>(R.id.frmorderaccept_txtStatus).text = strStatusBeg + orderStatus.statusComplete

        // In state 6 the left button loses its back icon and gets the meter label, and the pickup
        // distance and timer come from gpsMeter. Every other state shows a back button and a fixed
        // wait-for-confirmation timer text.
        if (session.clientState.state == 6) {
            findViewById<Button>(R.id.frmorderaccept_btnLeft).text = "Такcометр"
            findViewById<Button>(R.id.frmorderaccept_btnLeft).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

            val dist = session.gpsMeter.getDistanceToOrder()
            session.gpsMeter.updateEkipInPlace()
            // Distance is in metres and appears only when the preference is on and the value is
            // positive: 1500 becomes "1.5км. " before the pickup address. Without it, the prefix
            // and address are joined by a space.
            if (this.prefs.freeOrderListShowDistance && dist > 0) {
                val distanceFormat = DecimalFormat("#.#")
                findViewById<TextView>(R.id.frmorderaccept_txtFrom).text = strFromBeg + distanceFormat.format((dist / 1000.0))+"км. "+orderStatus.from
            } else {
                findViewById<TextView>(R.id.frmorderaccept_txtFrom).text = "$strFromBeg ${orderStatus.from}"
            }
            // The timer shows the time value of getWaitEndTime, passed through formatElapsed as
            // minutes and seconds.
            findViewById<TextView>(R.id.frmorderaccept_txtTimer).text = "Таймер: " + formatElapsed(session.gpsMeter.getWaitEndTime().time)
        } else {
            findViewById<Button>(R.id.frmorderaccept_btnLeft).text = "Назад"
            findViewById<Button>(R.id.frmorderaccept_btnLeft).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.back), null, null, null)
            val distanceFormat = DecimalFormat("#.#")
            // Outside state 6 the order's own distance is used, with no preference check; a value
            // of 0 or less drops the distance part and leaves only the prefix and address.
            findViewById<TextView>(R.id.frmorderaccept_txtFrom).text = strFromBeg + (if (orderStatus.distance > 0) distanceFormat.format((orderStatus.distance / 1000f).toDouble())+"км. " else "")+orderStatus.from
            findViewById<TextView>(R.id.frmorderaccept_txtTimer).text = "Таймер: Ждите подтверждения заказа"
        }
        showRating()
        showCost()
    }

    private fun showRating() {
        val orderStatus = session.clientState.orderRecord
        // Rating is shown only in states 0, 12 and 121, and only for a positive rating; in every
        // other case the three rating views are hidden. A rating outside 1 to 5 keeps whatever
        // star image was set before.
        if (session.clientState.state == 0 || session.clientState.state == 12 || session.clientState.state == 121)
            if (orderStatus.rating > 0) {
                findViewById<TextView>(R.id.frmorderaccept_lblInfoRating).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.frmorderaccept_imgRatingStar).visibility = View.VISIBLE
                findViewById<TextView>(R.id.frmorderaccept_txtRatingCnt).visibility = View.VISIBLE
                if (orderStatus.rating == 1) findViewById<ImageView>(R.id.frmorderaccept_imgRatingStar).setImageResource(R.drawable.ratingb1)
                if (orderStatus.rating == 2) findViewById<ImageView>(R.id.frmorderaccept_imgRatingStar).setImageResource(R.drawable.ratingb2)
                if (orderStatus.rating == 3) findViewById<ImageView>(R.id.frmorderaccept_imgRatingStar).setImageResource(R.drawable.ratingb3)
                if (orderStatus.rating == 4) findViewById<ImageView>(R.id.frmorderaccept_imgRatingStar).setImageResource(R.drawable.ratingb4)
                if (orderStatus.rating == 5) findViewById<ImageView>(R.id.frmorderaccept_imgRatingStar).setImageResource(R.drawable.ratingb5)
                // Last one and last two digits of the count pick the plural form of the word
                val endchar1: Int
                val endchar2: Int
                // With ratingCnt 21 the last digit is 1 and the last two digits are 21, so the
                // "ка" ending is used. With 12 the last two digits fall in 11..19, so "ок" wins.
                // Counts of 10 or less set endchar2 to 0, so only the last digit decides: 3 gives
                // "ки" and 10 gives "ок".
                endchar1 = Integer.parseInt(orderStatus.ratingCnt.toString().substring(orderStatus.ratingCnt.toString().length - 1))
                endchar2 = if (orderStatus.ratingCnt > 10) Integer.parseInt(orderStatus.ratingCnt.toString().substring(orderStatus.ratingCnt.toString().length - 2)) else 0
                val ratingWord = if (endchar2 in 11..19) " оцен"+"ок" else if (endchar1 == 1) " оцен"+"ка" else if (endchar1 in 2..4) " оцен"+"ки" else " оцен"+"ок"
                findViewById<TextView>(R.id.frmorderaccept_txtRatingCnt).text = orderStatus.ratingCnt.toString()+ ratingWord
            } else {
                findViewById<TextView>(R.id.frmorderaccept_lblInfoRating).visibility = View.GONE
                findViewById<ImageView>(R.id.frmorderaccept_imgRatingStar).visibility = View.GONE
                findViewById<TextView>(R.id.frmorderaccept_txtRatingCnt).visibility = View.GONE
            }
        else {
            findViewById<TextView>(R.id.frmorderaccept_lblInfoRating).visibility = View.GONE
            findViewById<ImageView>(R.id.frmorderaccept_imgRatingStar).visibility = View.GONE
            findViewById<TextView>(R.id.frmorderaccept_txtRatingCnt).visibility = View.GONE
        }
    }

    /**
     * Night theme swaps the accent to the dark green and paints the root layout black; the accent
     * then colours the client, comment, cost and destination backgrounds.
     */
    private fun applyColors() {
        var accentColor = resources.getColor(R.color.Green)
        if (!prefs.isDayTheme) {
            accentColor = resources.getColor(R.color.Green_dark)
            findViewById<LinearLayout>(R.id.frmOrderAccept).setBackgroundColor(resources.getColor(R.color.Black))
        }
        findViewById<TextView>(R.id.frmorderaccept_txtClient).setBackgroundColor(accentColor)
        findViewById<TextView>(R.id.frmorderaccept_txtComment).setBackgroundColor(accentColor)
        findViewById<LinearLayout>(R.id.frmorderaccept_lyCalcCost).setBackgroundColor(accentColor)
        findViewById<TextView>(R.id.frmorderaccept_txtTo).setBackgroundColor(accentColor)
    }

    /**
     * One redraw runs in this order: order text, rating and cost first, then the status bar, then
     * the wait-expired dialog check.
     */
    private fun updateAll() {
        showOrderInfo()
        this.statusBar.refresh()
        showWaitTimeDialog()
    }

    private fun refreshLoop() {
        updateAll()
        // Clearing every pending callback before scheduling the next tick keeps exactly one
        // refresh queued, so a refresh triggered by orderListener does not start a second loop in
        // parallel. The loop repeats every 1000 ms until onDestroy clears the handler.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            refreshLoop()
        }, 1000)
    }


    /**
     * Formats a signed millisecond span as mm:ss plus a seconds word. Minutes truncate toward zero
     * and the remainder gives the seconds; both print as absolute values, with a leading minus for
     * negative input. So 125000 gives "02:05 сек.", -65000 gives "-01:05 сек." and -500 gives
     * "-00:00 сек.". A span of 60 minutes or more in either direction returns the fixed
     * over-an-hour text instead.
     */
    fun formatElapsed(millis: Long): String? {
        val minutes = (millis / 60000).toInt()
        val seconds = ((millis - minutes * 60000) / 1000).toInt()
        if (Math.abs(minutes) >= 60) return "Прошло больше часа"
        var mStr = Math.abs(minutes).toString()
        var sStr = Math.abs(seconds).toString()
        if (mStr.length == 1) mStr = "0$mStr"
        if (sStr.length == 1) sStr = "0$sStr"
        var preffix = ""
        if (millis < 0) preffix = "-"
        mStr = "$preffix$mStr:$sStr"

        return "$mStr сек."
    }

    fun onClickBtnLeft(view: View) {
        val orderStatus = session.clientState.orderRecord
        // States 12 and 121 send the session back to state 0. Otherwise, only for sub-states 0, 6
        // and 7, the order's tariff, number and logo are copied into gpsMeter before resetTrip and
        // the switch to state -2. Any other sub-state makes the button do nothing.
        if (session.clientState.state == 12 || session.clientState.state == 121) {
            logger.debug("CatchError 19 OldState = ${session.clientState.state},OldSubState = ${session.clientState.subState}")
            session.setState(0, 0)
        } else if (session.clientState.subState == 0 || session.clientState.subState == 7 || session.clientState.subState == 6) {
            session.gpsMeter.tariff = orderStatus.tariff
            session.gpsMeter.tripNumber = orderStatus.idx
            session.gpsMeter.logoName = orderStatus.nameLogo
            session.gpsMeter.resetTrip()
            logger.debug("CatchError 20 OldState = ${session.clientState.state},OldSubState = ${session.clientState.subState}")
            session.setState(-2, 0)
        }
    }

    fun onClickBtnMenu(view: View) {
        startActivity(Intent(baseContext, frmGpsMeterMenu::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug("CatchError 26 OldState = ${session.clientState.state},OldSubState = ${session.clientState.subState}")
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.frmorderaccept)
        // The status bar must exist before refreshLoop, because each redraw calls its refresh.
        this.statusBar = StatusBar(this)
        val statusBarParent = findViewById<LinearLayout>(R.id.frmOrderAccept_lyStatusBar)
        statusBarParent.addView(this.statusBar)
        findViewById<Button>(R.id.frmorderaccept_btnLeft).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.back), null, null, null)
        findViewById<Button>(R.id.frmorderaccept_btnLeft).setOnClickListener {this.onClickBtnLeft(it)}
        findViewById<Button>(R.id.frmorderaccept_btnMenu).setOnClickListener {this.onClickBtnMenu(it)}
        strCommentsBeg = findViewById<TextView>(R.id.frmorderaccept_txtComment).text.toString()
        strFromBeg = findViewById<TextView>(R.id.frmorderaccept_txtFrom).text.toString()
        strToBeg = findViewById<TextView>(R.id.frmorderaccept_txtTo).text.toString()
        strCategoryBeg = findViewById<TextView>(R.id.frmorderaccept_txtCategory).text.toString()
        strClientBeg = findViewById<TextView>(R.id.frmorderaccept_txtClient).text.toString()
        strStatusBeg = findViewById<TextView>(R.id.frmorderaccept_txtStatus).text.toString()
        applyColors()
        // The first refresh runs directly here, before the listener is registered, so the screen
        // is filled before any order change is handled.
        refreshLoop()
        session.clientState.orderListeners().addListener(orderListener)
    }

    override fun onDestroy() {
        logger.debug("CatchError 28 OldState = ${session.clientState.state},OldSubState = ${session.clientState.subState}")
        super.onDestroy()
        val statusBarParent = findViewById<LinearLayout>(R.id.frmOrderAccept_lyStatusBar)
        statusBarParent.removeView(this.statusBar)
        // Removing the listener and all handler callbacks stops any refresh from running against
        // the destroyed activity; the dialog is dismissed so it does not outlive the window.
        session.clientState.orderListeners().removeListener(orderListener)
        handler.removeCallbacksAndMessages(null)
        if (alertDialog != null)
            alertDialog!!.dismiss()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when( keyCode ) {
            // Back and home key events are consumed here and never reach the default handling.
            KeyEvent.KEYCODE_BACK -> true
            KeyEvent.KEYCODE_HOME -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onStart() {
        // The battery receiver registration is paired: onStart registers it and onStop unregisters
        // it.
        this.statusBar.registerBatteryReceiver(this)
        super.onStart()
    }

    override fun onStop() {
        logger.debug("CatchError 27 OldState = ${session.clientState.state},OldSubState = ${session.clientState.subState}")
        this.statusBar.unregisterBatteryReceiver(this)
        super.onStop()
    }
}
