/*
 * Shows one reserved order to the driver and sends the driver's decision to take it or give it up.
 * onCreate picks the order from the session: a free order comes from session.reservOrder with a
 * fixed 30-second countdown, and an offer comes from session.predlagRequest with the packet's
 * timeout. bindOrder and showOrderCost then fill the layout. Buttons either call sendDecision at
 * once or first open frmConfirmation, whose OK result comes back through onActivityResult, keyed
 * by cancelRequestCode or acceptRequestCode. A Timer ticks each second and closes the screen, or
 * declines an offer, when the countdown runs out.
 */
package rhen.taxiandroid.ngui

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
import lime.taxi.driver.id191.R
import rhen.taxiandroid.comm.ConnectionLostException
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.PacketPredlagRequest
import rhen.taxiandroid.system.Base64AddressCoder
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

class frmReservOrderPredlag : BaseActivity() {
    /**
     * Assigned in onCreate before bindOrder and before the timer starts; every handler reads it,
     * so none of them may run before onCreate has set it.
     */
    private lateinit var orderRec: OrderRecord
    /**
     * Held so that the accept click and onDestroy can stop the countdown.
     */
    private var timer: Timer? = null
    /**
     * Seconds left, lowered by the timer thread on each tick; zero triggers the timeout action and
     * a negative value only closes the screen.
     */
    private var timeLeft = 0
    /**
     * Copied from orderRec.takenreserve; when true, the accept button gives up the reserve and
     * always goes through a confirmation using cancelRequestCode.
     */
    private var takenReserve = false
    /**
     * Read from the "freeorder" extra; true means the order came from session.reservOrder rather
     * than from an offer packet.
     */
    private var freeOrder = false
    /**
     * The two request codes tell onActivityResult which confirmation returned OK.
     */
    private val cancelRequestCode = 1
    private val acceptRequestCode = 2

    @Throws(ConnectionLostException::class)
    private fun sendDecision(cancel: Boolean) {
        val order = orderRec

        // A free order is taken or released directly; an offer is answered with a predlag response
        // instead, and only that path reports the acceptance or refusal to the tracker.
        if (freeOrder) {
            if (cancel) {
                // A failed response only shows the server's message; the method still goes on to
                // close the screen.
                val response = session.cancelReservOrder(order)
                if (!response.isSuccessful) {
                    session.showMessage(10, "Ошибка", response.message)
                }
            } else {
                val response = session.takeReservOrder(order)
                if (!response.isSuccessful) {
                    session.showMessage(10, "Ошибка", response.message)
                }
            }
        } else {
            // For an offer, cancel true sends a refusal and cancel false sends an acceptance.
            val response = session.sendPredlagResponse(order, !cancel, 0)
            if (!response.isSuccessful) {
                session.showMessage(10, "Ошибка", "Ошибка. ${response.message}")
            } else {
                if (cancel) {
                    TaxiApplication.getApplication().tracker.reportPredvOrderPrelagIgnore()
                } else {
                    TaxiApplication.getApplication().tracker.reportPredvOrderBooking()
                }
            }
        }

        // RESULT_OK is set whether or not the server reported success, so the caller cannot tell a
        // failed decision from a successful one by the result code.
        setResult(RESULT_OK, Intent())
        finish()
    }

    /**
     * Night theme swaps in the dark green and adds a black root with dark red header and fine
     * banner; day theme only sets a white root and black header text. Both then apply the chosen
     * green to the same four views.
     */
    private fun updateColors() {
        var bgColor = resources.getColor(R.color.Green)

        if (!prefs.isDayTheme) {
            bgColor = resources.getColor(R.color.Green_dark)
            findViewById<LinearLayout>(ViewIds.layoutRoot).setBackgroundColor(resources.getColor(R.color.Black))
            findViewById<TextView>(ViewIds.txtHeader).setBackgroundColor(resources.getColor(R.color.Red_dark))
            findViewById<TextView>(ViewIds.txtFineInfo).setBackgroundColor(resources.getColor(R.color.Red_dark))

        } else {
            findViewById<TextView>(ViewIds.txtHeader).setTextColor(resources.getColor(R.color.Black))
            findViewById<LinearLayout>(ViewIds.layoutRoot).setBackgroundColor(resources.getColor(R.color.White))
        }

        findViewById<TextView>(ViewIds.txtFio).setBackgroundColor(bgColor)
        findViewById<TextView>(ViewIds.txtComment).setBackgroundColor(bgColor)
        findViewById<LinearLayout>(ViewIds.layoutCost).setBackgroundColor(bgColor)
        findViewById<TextView>(ViewIds.txtTo).setBackgroundColor(bgColor)
    }

    /**
     * Each text field is built by appending order data to the label text already in the layout, so
     * this must run once per inflated layout or the values would be added twice.
     */
    private fun bindOrder(orderRec: OrderRecord) {

        // The region line is shown only when the order belongs to a district other than the
        // driver's current one.
        if (orderRec.idxDistrict != prefs.currentDistrict.idx) {
            findViewById<TextView>(ViewIds.txtRegion).text = "Регион: ${prefs.getDistrictName(orderRec.idxDistrict)}"
            findViewById<TextView>(ViewIds.txtRegion).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.txtRegion).visibility = View.GONE
        }

        findViewById<TextView>(ViewIds.txtComment).text = "${findViewById<TextView>(ViewIds.txtComment).text}${orderRec.comment}"

        if (orderRec.distance > 0) {
            // Distance is divided by 1000 and shown with at most one decimal, so 1500 becomes 1.5
            // with the locale's decimal separator, before the pickup address.
            findViewById<TextView>(ViewIds.txtFrom).text = "${findViewById<TextView>(ViewIds.txtFrom).text}${DecimalFormat("#.#").format(orderRec.distance / 1000f)}км. ${orderRec.from}"
        } else {
            findViewById<TextView>(ViewIds.txtFrom).text = "${findViewById<TextView>(ViewIds.txtFrom).text}${orderRec.from}"
        }

        findViewById<TextView>(ViewIds.txtTo).text = "${findViewById<TextView>(ViewIds.txtTo).text}${orderRec.to}"
        findViewById<TextView>(ViewIds.txtPhoneCat).text = "${findViewById<TextView>(ViewIds.txtPhoneCat).text}${orderRec.phoneCat}"
        findViewById<TextView>(ViewIds.txtFio).text = "${findViewById<TextView>(ViewIds.txtFio).text}${orderRec.fio}"

        val dateFormatter = SimpleDateFormat("dd.MM.yyyy HH:mm")
        // The time is shown in a fixed zone built from the stored offset, so an offset of 3 gives
        // "GMT+3", independent of the device's zone.
        dateFormatter.timeZone = TimeZone.getTimeZone("GMT+${(applicationContext as TaxiApplication).prefs.timeZoneOffset}")
        findViewById<TextView>(ViewIds.txtTime).text = "${findViewById<TextView>(ViewIds.txtTime).text}${dateFormatter.format(orderRec.finishOrderTime)}"

        if (orderRec.rating > 0) {
            findViewById<TextView>(ViewIds.txtRatingLabel).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.imgRating).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.txtRatingCnt).visibility = View.VISIBLE

            // Only ratings 1 to 5 pick an image; any other positive rating keeps whatever image
            // the layout gives.
            if (orderRec.rating == 1)
                findViewById<ImageView>(ViewIds.imgRating).setImageResource(R.drawable.ratingb1)
            if (orderRec.rating == 2)
                findViewById<ImageView>(ViewIds.imgRating).setImageResource(R.drawable.ratingb2)
            if (orderRec.rating == 3)
                findViewById<ImageView>(ViewIds.imgRating).setImageResource(R.drawable.ratingb3)
            if (orderRec.rating == 4)
                findViewById<ImageView>(ViewIds.imgRating).setImageResource(R.drawable.ratingb4)
            if (orderRec.rating == 5)
                findViewById<ImageView>(ViewIds.imgRating).setImageResource(R.drawable.ratingb5)

            // Plural form of the rating count depends on its last one or two digits
            val lastNumber = Integer.parseInt(orderRec.ratingCnt.toString().substring(orderRec.ratingCnt.toString().length - 1))
            // Stays 0 for counts up to 10, so only counts above 10 can hit the 11..14 case. For
            // example, 21 gives " оценка", 112 gives " оценок" through the last two digits 12, and
            // 3 gives " оценки".
            var lastTwoDigits = 0
            if (orderRec.ratingCnt > 10) {
                lastTwoDigits = Integer.parseInt(orderRec.ratingCnt.toString().substring(orderRec.ratingCnt.toString().length - 2))
            }
            val caption: String
            if (lastTwoDigits in 11..14)
                caption = " оценок"
            else if (lastNumber == 1)
                caption = " оценка"
            else if (lastNumber >= 2 && lastNumber <= 4)
                caption = " оценки"
            else
                caption = " оценок"

            findViewById<TextView>(ViewIds.txtRatingCnt).text = "${orderRec.ratingCnt}$caption"
        } else {
            findViewById<TextView>(ViewIds.txtRatingLabel).visibility = View.GONE
            findViewById<ImageView>(ViewIds.imgRating).visibility = View.GONE
            findViewById<TextView>(ViewIds.txtRatingCnt).visibility = View.GONE
        }

        // An empty fineInfo hides the banner; onClickBtnAccept also uses this test to decide
        // whether to ask for confirmation.
        if ("" == orderRec.fineInfo) {
            findViewById<TextView>(ViewIds.txtFineInfo).visibility = View.GONE
        } else {
            findViewById<TextView>(ViewIds.txtFineInfo).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.txtFineInfo).text = orderRec.fineInfo
        }
        // On a free order the cancel button only goes back, while on an offer it refuses.
        if (freeOrder) {
            findViewById<Button>(ViewIds.btnCancel).text = "Назад"
        } else {
            findViewById<Button>(ViewIds.btnCancel).text = "Отказ"
        }
        showOrderCost()
    }

    private fun stopSiren() {
        TaxiApplication.getApplication().soundPlayer.stopSiren()
    }

    /**
     * Hides the cost row when the cost type is UNKNOWN or the cost is zero or below; otherwise it
     * formats the cost in the currency set in prefs. An APPROXIMATE cost gets that type's sign in
     * front, for example the sign followed by the short currency text.
     */
    private fun showOrderCost() {
        val orderCostRec = orderRec.orderCostRecord

        if (orderCostRec.orderCostType == OrderCostType.UNKNOWN || orderCostRec.cost <= BigDecimal.ZERO) {
            findViewById<LinearLayout>(ViewIds.layoutCost).visibility = View.GONE
            return
        }

        val formatSet = FormatSet(CurrencyCode.of(session.prefs.currency))
        findViewById<LinearLayout>(ViewIds.layoutCost).visibility = View.VISIBLE
        var costStr = formatSet.currencyFormatter.formatShort(orderCostRec.cost)
        if (orderCostRec.orderCostType == OrderCostType.APPROXIMATE){
            costStr = "${orderCostRec.orderCostType.sign}${costStr}"
        }
        findViewById<TextView>(ViewIds.txtCost).text = costStr
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A lost connection is shown as an error and the screen closes, as the countdown may
        // already be stopped.
        if (resultCode == Activity.RESULT_OK && requestCode == cancelRequestCode) {
            try {
                sendDecision(true)
            } catch (e1: ConnectionLostException) {
                e1.printStackTrace()
                session.showError("Ошибка", "Нет связи с сервером")
                finish()
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == acceptRequestCode) {
            try {

                sendDecision(false)
            } catch (e1: ConnectionLostException) {
                e1.printStackTrace()
                session.showError("Ошибка", "Нет связи с сервером")
                finish()
            }
        }
    }


    fun onClickBtnAccept(view: View) {
        if (!freeOrder) {
            // The siren is stopped only for offers, before any decision is made.
            stopSiren()
        }
        // The countdown is stopped before any decision or confirmation, so it cannot decline the
        // order while the driver is deciding.
        timer?.cancel()
        // The decision is sent at once only when there is no fine notice and the reserve is not
        // already taken; otherwise the driver must confirm first.
        if ("" == orderRec.fineInfo && !takenReserve) {
            try {

                sendDecision(false)
            } catch (e1: ConnectionLostException) {
                session.showError("Ошибка", "Нет связи с сервером")
                finish()
            }
        } else {
            // The "iconid" set here is replaced by the branch below, and the fine text is passed
            // on so the confirmation can show it.
            val intent = Intent(this, frmConfirmation::class.java).putExtra("text", "ВЫ УВЕРЕНЫ?")
                    .putExtra("iconid", R.drawable.back)
                    .putExtra("visiblebtn", true)
                    .putExtra("fineinfo", orderRec.fineInfo)
            // For a reserve that is already taken, this button gives the order up, so it uses
            // cancelRequestCode and leads to sendDecision(true).
            if (takenReserve) {
                intent.putExtra("namebutton", "ОТКАЗ")
                        .putExtra("iconid", R.drawable.close)
                startActivityForResult(intent, cancelRequestCode)
            } else {
                intent.putExtra("namebutton", "ЗАБРОНИРОВАТЬ ЗАКАЗ")
                        .putExtra("iconid", R.drawable.accept)
                startActivityForResult(intent, acceptRequestCode)
            }
        }
    }

    /**
     * A free order is left without any server call; an offer stops the siren and asks for
     * confirmation before the refusal is sent.
     */
    fun onClickBtnCansel(view: View) {
        if (freeOrder) {
            finish()
        } else {
            stopSiren()

            val intent = Intent(this, frmConfirmation::class.java).putExtra("text", "ВЫ УВЕРЕНЫ ?")
                    .putExtra("iconid", R.drawable.back)
                    .putExtra("visiblebtn", true)
                    .putExtra("fineinfo", orderRec.fineInfo)
                    .putExtra("namebutton", "ОТКАЗ")

            startActivityForResult(intent, cancelRequestCode)
        }

    }

    fun onClickBtnMap(view: View) {
        // The address list is packed into one string with the Base64 coder so it can travel as a
        // single Intent extra to frmChooseAddress.
        val adrListStr = AddressRecord.packToStr(orderRec.addressList, Base64AddressCoder.getInstance())
        val intent = Intent(baseContext, frmChooseAddress::class.java).putExtra("adrlist", adrListStr)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-title feature has to be requested before setContentView, since Android rejects
        // window features once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.frmreservorderpredlag)

        findViewById<TextView>(ViewIds.txtHeader).text = "БРОНИРОВАНИЕ ЗАКАЗА"

        val extras = intent.extras
        // The "freeorder" extra is required; a missing extras bundle makes the !! throw.
        freeOrder = extras!!.getBoolean("freeorder")

        // Runs before orderRec is set and does not read it, only the theme from prefs.
        updateColors()
        if (freeOrder) {
            orderRec = session.reservOrder
            timeLeft = 30
        } else {
            val prReq: PacketPredlagRequest = session.predlagRequest
            orderRec = prReq.orderRecord
            timeLeft = prReq.timeOut
        }

        // Must come after orderRec is chosen above; it drives the accept button label here and the
        // confirmation path in onClickBtnAccept.
        takenReserve = orderRec.takenreserve

        if (takenReserve) {
            findViewById<Button>(ViewIds.btnAccept).text = "Отказ"
        } else {
            findViewById<Button>(ViewIds.btnAccept).text = "Бронь"
        }

        // freeOrder has to be set before this call, because bindOrder uses it to label the cancel
        // button.
        bindOrder(orderRec)

        // Counts down once a second; when time runs out an offer is declined
        timer = Timer()
        // Starts with no delay and repeats every 1000 ms on the Timer's own thread, so the label
        // update is posted to the view's UI thread. With timeLeft at 30, the zero case runs on the
        // 31st tick.
        timer!!.schedule(object : TimerTask() {
            private fun updateTimerLabel() {
                findViewById<TextView>(ViewIds.ModalOrderTime).text = "Таймер: ${timeLeft} сек."
            }

            override fun run() {
                findViewById<TextView>(ViewIds.ModalOrderTime).post {
                    updateTimerLabel()
                }
                if (timeLeft == 0) {
                    // A free order simply closes on timeout, while an offer is declined first; a
                    // lost connection during that refusal is only logged and the screen still
                    // closes.
                    if (freeOrder) {
                        finish()
                    } else {
                        try {
                            sendDecision(true)
                        } catch (e1: ConnectionLostException) {
                            e1.printStackTrace()
                        }
                        finish()
                    }
                }
                if (timeLeft < 0)
                    finish()
                // Lowered after the checks, so the first tick shows the starting value, and after
                // the zero tick the value goes negative and later ticks only call finish.
                timeLeft--
            }
        }, 0, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticks so that the timer thread does not keep touching views or sending
        // decisions after the activity is gone.
        timer?.cancel()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back and Home are consumed, so the screen can only be left through its buttons or the
        // countdown.
        return if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else super.onKeyDown(keyCode, event)
    }
}
