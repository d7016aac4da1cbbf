/*
 * Shows one order offered to the driver and collects a single answer to it. The "freeorder" extra
 * decides the source: a free order comes from session.currentOrder, and a pushed offer comes from
 * session.predlagRequest. onCreate fills the screen through applyColors and fillOrderData, then
 * starts a one-second Timer that shows the seconds left and declines at zero. Accepting opens
 * frmMinuteList, and declining an offer opens frmConfirmation. Their results come back through
 * onActivityResult into respond, which routes to finishFreeOrder or sendPredlag; both cancel the
 * timer, report errors through the session and close the activity.
 */
package rhen.taxiandroid.ngui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.currency.format.CurrencyCode
import app.format.FormatSet
import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import lime.taxi.driver.id191.R
import rhen.taxiandroid.comm.ConnectionLostException
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.PacketPredlagRequest
import rhen.taxiandroid.protocol.PacketPredlagResponseAcc
import rhen.taxiandroid.system.Base64AddressCoder
import rhen.taxiandroid.system.ServerClock

class frmOrderPredlag : BaseActivity() {

    private var timer: Timer? = null


    /**
     * Seconds left on the countdown: 30 for a free order, otherwise the offer's own timeOut. The
     * timer task lowers it once per tick.
     */
    private var timeOut = 0
    private var freeOrder = false
    /**
     * True only for a preliminary order whose target time is not yet a full minute past; it
     * decides which extras frmMinuteList receives.
     */
    private var predvar = false
    /**
     * Whole minutes until the target time, as text. It is assigned only when that difference is
     * not negative, so it may be read only while predvar is true.
     */
    private lateinit var predvarMinutes: String
    private var predlagResponse: PacketPredlagResponseAcc? = null //ответ
    /**
     * Set once by respond; any later call returns without sending.
     */
    private var answered = false

    /**
     * The order on screen. fillOrderData initializes only the fields that match freeOrder, so
     * freeOrderRec is set only for a free order and predlagRequest only for an offer.
     */
    private lateinit var orderRec: OrderRecord
    private lateinit var freeOrderRec: OrderRecord
    private lateinit var predlagRequest: PacketPredlagRequest

    /**
     * Request codes for startActivityForResult, so the minute picker's result can be told apart
     * from the confirmation's.
     */
    private val requestCodeAccept = 1
    private val requestCodeCancel = 2

    /**
     * Only an accept (byMinute true) claims the free order from the server with the chosen
     * minutes, narrowed to a byte. A decline just closes the screen, and onDestroy then stops the
     * timer.
     */
    private fun finishFreeOrder(byMinute: Boolean, timeMinutes: Int) {
        if (byMinute) {
            this.timer?.cancel()
            val resp = session.takeFreeOrder(freeOrderRec, timeMinutes.toByte())
            if (resp != null) {
                if (!resp.isSuccessful) {
                    // A rejected response and a missing one are both reported through
                    // session.showMessage. The screen closes either way.
                    session.showMessage(10, "Ошибка", resp.message)
                }
            } else {
                session.showMessage(10, "Ошибка", "..")
            }
        }
        finish()
    }

    /**
     * One answer per offer: the countdown's thread and the driver's answer on the UI thread may
     * both get here, and only the first one is sent.
     */
    @Synchronized
    @Throws(ConnectionLostException::class)
    private fun respond(byMinute: Boolean, timeMinutes: Int) {
        if (answered) return
        answered = true
        if (freeOrder) finishFreeOrder(byMinute, timeMinutes) else sendPredlag(byMinute, timeMinutes)
    }

    @Throws(ConnectionLostException::class)
    private fun sendPredlag(byMinute: Boolean, timeMinutes: Int) {
        timer?.cancel()
        val orderRec = predlagRequest.orderRecord
        predlagResponse = session.sendPredlagResponse(orderRec, byMinute, timeMinutes)
        if (predlagResponse == null) {
            session.showMessage(10, "Ошибка", "Ошибка отправки. ")
        } else {
            if (!predlagResponse!!.isSuccessful) {
                session.showMessage(10, "Ошибка", "Ошибка. " + predlagResponse!!.message)
            }
        }
        // Take and ignore statistics are reported only for offers that are not preliminary,
        // whether or not the send succeeded.
        if (!predvar) {
            if (byMinute) TaxiApplication.getApplication().tracker.reportOrderPredlagTake() else TaxiApplication.getApplication().tracker.reportOrderPredlagIgnore()
        }
        finish()
    }

    /**
     * The day theme uses green panels. The night theme uses dark green and also darkens the root
     * and fine-info backgrounds.
     */
    private fun applyColors() {
        var color = resources.getColor(R.color.Green)
        if (!prefs.isDayTheme) {
            color = resources.getColor(R.color.Green_dark)
            findViewById<LinearLayout>(ViewIds.layoutRoot).setBackgroundColor(resources.getColor(R.color.Black))
            findViewById<TextView>(ViewIds.textFineInfo).setBackgroundColor(resources.getColor(R.color.Red_dark))
        }
        findViewById<TextView>(ViewIds.textFio).setBackgroundColor(color)
        findViewById<TextView>(ViewIds.textComment).setBackgroundColor(color)
        findViewById<LinearLayout>(ViewIds.layoutCost).setBackgroundColor(color)
        findViewById<TextView>(ViewIds.textTo).setBackgroundColor(color)
    }

    @SuppressLint("SetTextI18n")
    private fun fillOrderData() {
        if (freeOrder) {
            orderRec = session.currentOrder!!
            this.freeOrderRec = orderRec
            findViewById<Button>(ViewIds.btnCancel).text = "Назад"
            // A free order gets a fixed 30-second countdown, and its cancel button reads as a back
            // button.
            timeOut = 30
        } else {
            predlagRequest = session.predlagRequest
            orderRec = predlagRequest.orderRecord
            timeOut = predlagRequest.timeOut
        }
        // The district line is shown only when the order belongs to a district other than the
        // driver's current one.
        if (orderRec.idxDistrict != prefs.currentDistrict.idx) {
            findViewById<TextView>(ViewIds.textRegion).text = "Регион: " + prefs.getDistrictName(orderRec.idxDistrict)
            findViewById<TextView>(ViewIds.textRegion).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.textRegion).visibility = View.GONE
        }

        predvar = orderRec.predvar
        // Integer division truncates toward zero. A target 150 s ahead gives 2, and one 30 s in
        // the past gives 0, which still counts as preliminary. Only a target at least a full
        // minute past gives a negative value and clears predvar.
        val minutes = (orderRec.targetTime.time - ServerClock.getNow().time) / 60000L
        if (minutes < 0)
            predvar = false
        else
            predvarMinutes = minutes.toString()
        findViewById<TextView>(ViewIds.textComment).text = findViewById<TextView>(ViewIds.textComment).text.toString() + orderRec.comment
        // The distance is divided by 1000 and shown with one decimal before "км"; for example,
        // 2340 becomes 2.3.
        if (orderRec.distance > 0) {
            findViewById<TextView>(ViewIds.textFrom).text =
                findViewById<TextView>(ViewIds.textFrom).text.toString() + "" + DecimalFormat("#.#").format(orderRec.distance.toFloat() / 1000) + "км. " + orderRec.from
        } else {
            findViewById<TextView>(ViewIds.textFrom).text = findViewById<TextView>(ViewIds.textFrom).text.toString() + orderRec.from
        }
        findViewById<TextView>(ViewIds.textTo).text = findViewById<TextView>(ViewIds.textTo).text.toString() + orderRec.to
        findViewById<TextView>(ViewIds.textPhoneCat).text = findViewById<TextView>(ViewIds.textPhoneCat).text.toString() + orderRec.phoneCat
        findViewById<TextView>(ViewIds.textFio).text = findViewById<TextView>(ViewIds.textFio).text.toString() + orderRec.fio

        if (predvar) {
            findViewById<TextView>(ViewIds.textPredvarTime).visibility = View.VISIBLE
            val dt = Calendar.getInstance()
            // Hour and minute are taken in a GMT+offset zone built from prefs.timeZoneOffset, not
            // the device zone.
            dt.timeZone = TimeZone.getTimeZone("GMT+" + session.prefs.timeZoneOffset)
            dt.time = orderRec.targetTime
            findViewById<TextView>(ViewIds.textPredvarTime).text = findViewById<TextView>(ViewIds.textPredvarTime).text.toString() + OrderRecord.normalize(
                dt.get(Calendar.HOUR_OF_DAY)
            ) + ":" + OrderRecord.normalize(dt.get(Calendar.MINUTE))
        } else
            findViewById<TextView>(ViewIds.textPredvarTime).visibility = View.GONE

        // Ratings 1 to 5 each select a matching image. A larger value shows the views without
        // setting an image.
        if (orderRec.rating > 0) {
            findViewById<TextView>(ViewIds.textRatingLabel).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.imageRating).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.textRatingCount).visibility = View.VISIBLE
            if (orderRec.rating == 1) findViewById<ImageView>(ViewIds.imageRating).setImageResource(R.drawable.ratingb1)
            if (orderRec.rating == 2) findViewById<ImageView>(ViewIds.imageRating).setImageResource(R.drawable.ratingb2)
            if (orderRec.rating == 3) findViewById<ImageView>(ViewIds.imageRating).setImageResource(R.drawable.ratingb3)
            if (orderRec.rating == 4) findViewById<ImageView>(ViewIds.imageRating).setImageResource(R.drawable.ratingb4)
            if (orderRec.rating == 5) findViewById<ImageView>(ViewIds.imageRating).setImageResource(R.drawable.ratingb5)
            // the word form is chosen by the last digit of the rating count
            val lastDigit = orderRec.ratingCnt.toString().substring(orderRec.ratingCnt.toString().length - 1).toInt()
            // Counts ending in 11 to 14 take the "ок" form whatever their last digit.
            val lastTwoDigits = if (orderRec.ratingCnt > 10)
                orderRec.ratingCnt.toString().substring(orderRec.ratingCnt.toString().length - 2).toInt() else 0
            // Worked cases: 1 gives "оценка", 3 gives "оценки", 12 gives "оценок" through
            // lastTwoDigits, 21 gives "оценка" and 25 gives "оценок". Counts of 10 or less keep
            // lastTwoDigits at 0, so only the last digit decides.
            val ratingWord = if (lastTwoDigits in 11..14) " оцен" + "ок" else if (lastDigit == 1) " оцен" + "ка" else if (lastDigit in 2..4) " оцен" + "ки" else " оцен" + "ок"
            findViewById<TextView>(ViewIds.textRatingCount).text = orderRec.ratingCnt.toString() + ratingWord
        } else {
            findViewById<TextView>(ViewIds.textRatingLabel).visibility = View.GONE
            findViewById<ImageView>(ViewIds.imageRating).visibility = View.GONE
            findViewById<TextView>(ViewIds.textRatingCount).visibility = View.GONE
        }

        // Fine information is shown only when the string is not empty.
        if ("" == orderRec.fineInfo)
            findViewById<TextView>(ViewIds.textFineInfo).visibility = View.GONE
        else {
            findViewById<TextView>(ViewIds.textFineInfo).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.textFineInfo).text = orderRec.fineInfo
        }
        orderRec.orderCostRecord.also {
            // The cost panel is made visible only for a known cost type with a positive amount;
            // otherwise it keeps its layout visibility. Approximate costs get the type's sign put
            // before the formatted amount.
            if (it.orderCostType != OrderCostType.UNKNOWN && it.cost.compareTo(BigDecimal.ZERO) > 0) {
                val currency = CurrencyCode.of(session.prefs.currency)
                val formatSet = FormatSet(currency)
                findViewById<LinearLayout>(ViewIds.layoutCost).visibility = View.VISIBLE
                val costStr = formatSet.currencyFormatter.formatShort(it.cost).let { costStr ->
                    when (it.orderCostType) {
                        OrderCostType.APPROXIMATE -> it.orderCostType.sign + costStr
                        else -> costStr
                    }
                }
                findViewById<TextView>(ViewIds.textCost).text = costStr
            }
        }
    }

    private fun stopSiren() {
        TaxiApplication.getApplication().soundPlayer.stopSiren()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK change nothing, so the countdown keeps running and can
        // still decline at zero.
        super.onActivityResult(requestCode, resultCode, data)
        // A lost connection during the reply is shown as an error and the screen closes, as the
        // countdown was already stopped.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == requestCodeAccept)) {
            try {
                // The picked minutes arrive in the "minuteTime" extra and default to 0 when
                // absent.
                respond(true, data?.getIntExtra("minuteTime", 0) ?: 0)
            } catch (e: ConnectionLostException) {
                session.showError("Ошибка", "Нет связи с сервером")
                finish()
            }

        }
        if ((resultCode == Activity.RESULT_OK) && (requestCode == requestCodeCancel)) {
            try {
                respond(false, 0)
            } catch (e: ConnectionLostException) {
                session.showError("Ошибка", "Нет связи с сервером")
                finish()
            }

        }
    }

    /**
     * Opens the minute picker. A preliminary order passes predvarMinutes and a zero arrival time.
     * Otherwise the picker gets the arrivingTimeMinutes read again from the session, plus an empty
     * preliminary time. The answer is sent only if the picker returns RESULT_OK.
     */
    fun onClickBtnAccept(view: View) {
        if (!freeOrder) stopSiren()
        val intent = Intent(baseContext, frmMinuteList::class.java)
        var timeMinutes = BigDecimal.ZERO
        if (predvar) {
            intent.putExtra(frmMinuteList.getExtraPredvar(), true)
            intent.putExtra(frmMinuteList.getExtraPredvarTime(), predvarMinutes)
            intent.putExtra(frmMinuteList.getExtraArrivingTimeMinutes(), timeMinutes.toString())
        } else {
            if (freeOrder)
                timeMinutes = session.currentOrder!!.arrivingTimeMinutes
            else
                timeMinutes = session.predlagRequest.orderRecord.arrivingTimeMinutes

            intent.putExtra(frmMinuteList.getExtraPredvar(), false)
            intent.putExtra(frmMinuteList.getExtraPredvarTime(), "")
            intent.putExtra(frmMinuteList.getExtraArrivingTimeMinutes(), timeMinutes.toString())
        }
        startActivityForResult(intent, requestCodeAccept)
    }

    /**
     * A free order is released at once without confirmation, and a lost connection is ignored. An
     * offer first asks for confirmation in frmConfirmation, which also receives the order's
     * fineInfo.
     */
    fun onClickBtnCansel(view: View) {
        if (freeOrder) {
            try {
                respond(false, 0)
            } catch (e: ConnectionLostException) {

            }
        } else {
            stopSiren()
            val intent = Intent().setClass(this, frmConfirmation::class.java)
                .putExtra("namebutton", "ОТКАЗ").putExtra("text", "ВЫ УВЕРЕНЫ ?")
                .putExtra("iconid", R.drawable.back).putExtra("visiblebtn", true)
            intent.putExtra("fineinfo", orderRec.fineInfo)
            startActivityForResult(intent, requestCodeCancel)
        }
    }

    /**
     * Packs the order's address list into one string with Base64AddressCoder and passes it to
     * frmChooseAddress under "adrlist".
     */
    fun onClickBtnMap(view: View) {
        var adrListStr = AddressRecord.Companion.packToStr(orderRec.addressList, Base64AddressCoder.getInstance())
        val intent = Intent(baseContext, frmChooseAddress::class.java).putExtra("adrlist", adrListStr)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // убрать title
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Android needs window features to be requested before setContentView, so the order of
        // these two calls matters.
        setContentView(R.layout.frmorderpredlag)

        val extras = intent.extras

        // The "freeorder" extra must be present. It is read before fillOrderData because that
        // method picks its data source from it.
        freeOrder = extras!!.getBoolean("freeorder")
        applyColors()
        fillOrderData()

        // The task runs on the timer's own thread, so the text update is posted to the view. The
        // first tick, with delay 0, shows the full timeOut. It calls the same synchronized respond
        // that the UI uses.
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                val textView = findViewById<TextView>(ViewIds.textTimer)
                textView.post { textView.text = "Таймер: " + timeOut + " сек." }
                // At zero a decline is sent. A lost connection is swallowed, and the screen closes
                // anyway.
                if (timeOut <= 0) {
                    try {
                        respond(false, 0)
                    } catch (e: ConnectionLostException) {
                    }
                    finish()
                }
                // The countdown keeps decrementing after reaching zero, so respond is called again
                // (and sends nothing) on the next tick until the timer is cancelled by respond or
                // onDestroy.
                timeOut--
            }
        }, 0, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here means no tick runs after the activity is gone, including after a
        // free-order decline.
        timer?.cancel()
    }

    /**
     * Home and Back are consumed, so the screen can be left only through its buttons or the
     * countdown.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_HOME -> return true
            KeyEvent.KEYCODE_BACK -> return true
            else -> return super.onKeyDown(keyCode, event)
        }
    }
}
