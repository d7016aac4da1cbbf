/*
 * Shows the pending reserved order for the driver to accept or refuse. onCreate applies theme
 * colors, takes the order record from the session and fills the fields by appending order values
 * to the label text already set in the layout; fillOrderFields then calls showCost. Accept calls
 * the session directly, while refusal opens a yes/no screen and only its confirmed result cancels
 * the order. Back and Home are swallowed, so the screen is left only through the session or the
 * two buttons.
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
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.TimeZone
import lime.taxi.driver.id191.R
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.system.Base64AddressCoder

/**
 * Confirmation screen for the reserved order taken from session.clientState; accept confirms it,
 * cancel asks again via frmConfirmation.
 */
class frmReservOrderConfirm : BaseActivity() {
    /**
     * Request code for the refusal dialog; onActivityResult acts only on a RESULT_OK whose code
     * matches it.
     */
    private val confirmRequestCode = 1

    /**
     * Assigned in onCreate before fillOrderFields runs; every handler reads it, so none may run
     * before onCreate.
     */
    private lateinit var orderRecord: OrderRecord

    /**
     * Add colors to controls
     */
    private fun applyColors() {
        // Day theme keeps Green items on a white root; night theme uses Green_dark items, a black
        // root and dark red header and fine-info strips.
        var itemColor = resources.getColor(R.color.Green)
        if (!prefs.isDayTheme) {
            itemColor = resources.getColor(R.color.Green_dark)
            findViewById<LinearLayout>(ViewIds.layoutRoot).setBackgroundColor(resources.getColor(R.color.Black))
            findViewById<TextView>(ViewIds.txtHeader).setBackgroundColor(resources.getColor(R.color.Red_dark))
            findViewById<TextView>(ViewIds.txtFineInfo).setBackgroundColor(resources.getColor(R.color.Red_dark))
        } else {
            findViewById<TextView>(ViewIds.txtHeader).setTextColor(resources.getColor(R.color.Black))
            findViewById<LinearLayout>(ViewIds.layoutRoot).setBackgroundColor(resources.getColor(R.color.White))
        }
        findViewById<TextView>(ViewIds.txtFio).setBackgroundColor(itemColor)
        findViewById<TextView>(ViewIds.txtComment).setBackgroundColor(itemColor)
        findViewById<LinearLayout>(ViewIds.layoutCost).setBackgroundColor(itemColor)
        findViewById<TextView>(ViewIds.txtTo).setBackgroundColor(itemColor)
    }

    /**
     * Fill order fields
     */
    private fun fillOrderFields() {
        // Если заказ из другого региона, показываем регион
        if (orderRecord.idxDistrict != prefs.currentDistrict.idx) {
            // The region line appears only when the order's district index differs from the
            // driver's current district.
            findViewById<TextView>(ViewIds.txtRegion).text = "Регион: " + prefs.getDistrictName(orderRecord.idxDistrict)
            findViewById<TextView>(ViewIds.txtRegion).visibility = View.VISIBLE
        } else findViewById<TextView>(ViewIds.txtRegion).visibility = View.GONE
        // Each field appends to the text the layout already holds, so running this method twice on
        // the same views would repeat the values.
        findViewById<TextView>(ViewIds.txtComment).text = "${findViewById<TextView>(ViewIds.txtComment).text}" + orderRecord.comment
        if (orderRecord.distance > 0) {
            // Distance is in metres, shown as kilometres with at most one decimal: 12000 gives
            // "12км. " before the address. A distance of zero or less shows the address alone.
            findViewById<TextView>(ViewIds.txtFrom).text = "${findViewById<TextView>(ViewIds.txtFrom).text}" + DecimalFormat("#.#").format(orderRecord.distance / 1000.0f).toString() + "км. " + orderRecord.from
        } else findViewById<TextView>(ViewIds.txtFrom).text = "${findViewById<TextView>(ViewIds.txtFrom).text}" + orderRecord.from
        findViewById<TextView>(ViewIds.txtTo).text = "${findViewById<TextView>(ViewIds.txtTo).text}" + orderRecord.to
        findViewById<TextView>(ViewIds.txtPhoneCat).text = "${findViewById<TextView>(ViewIds.txtPhoneCat).text}" + orderRecord.phoneCat
        findViewById<TextView>(ViewIds.txtFio).text = "${findViewById<TextView>(ViewIds.txtFio).text}" + orderRecord.fio
        val format = SimpleDateFormat("dd.MM.yyyy HH:mm")
        // The formatter uses the offset from preferences, so an offset of 3 gives zone "GMT+3" and
        // the time is shown in that zone.
        format.timeZone = TimeZone.getTimeZone("GMT+" + (applicationContext as TaxiApplication).prefs.timeZoneOffset)
        findViewById<TextView>(ViewIds.txtTime).text = "${findViewById<TextView>(ViewIds.txtTime).text}" + format.format(orderRecord.finishOrderTime)

        // A rating of zero or less hides all three rating views; ratings 1 to 5 pick a matching
        // image, and any other positive value keeps the layout's image.
        if (orderRecord.rating > 0) {
            findViewById<TextView>(ViewIds.txtRatingLabel).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.imgRating).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.txtRatingCnt).visibility = View.VISIBLE
            if (orderRecord.rating == 1) findViewById<ImageView>(ViewIds.imgRating).setImageResource(R.drawable.ratingb1)
            if (orderRecord.rating == 2) findViewById<ImageView>(ViewIds.imgRating).setImageResource(R.drawable.ratingb2)
            if (orderRecord.rating == 3) findViewById<ImageView>(ViewIds.imgRating).setImageResource(R.drawable.ratingb3)
            if (orderRecord.rating == 4) findViewById<ImageView>(ViewIds.imgRating).setImageResource(R.drawable.ratingb4)
            if (orderRecord.rating == 5) findViewById<ImageView>(ViewIds.imgRating).setImageResource(R.drawable.ratingb5)

            // The last digit picks the word form, except that counts ending in 11 to 14 take "ок";
            // so 21 gives "оценка" and 11 gives "оценок".
            var countText = orderRecord.ratingCnt.toString()
            // Takes the last character of the count as a number, so a count of 0 gives 0 and falls
            // through to "оценок".
            val lastDigit = countText.substring(orderRecord.ratingCnt.toString().length-1).toInt()
            var lastTwoDigits = 0
            // Counts of 10 or less leave lastTwoDigits at 0, which is never in 11..14. For 112 it
            // is 12 and gives "оценок"; for 23 it is 23, so lastDigit 3 gives "оценки".
            if(orderRecord.ratingCnt > 10) {
                countText = orderRecord.ratingCnt.toString()
                lastTwoDigits = countText.substring(orderRecord.ratingCnt.toString().length-2).toInt()
            }
            val title = when {
                lastTwoDigits in 11..14 -> " оцен"+"ок"
                lastDigit == 1 -> " оцен"+"ка"
                lastDigit in 2..4 -> " оцен"+"ки"
                else -> " оцен"+"ок"
            }

            findViewById<TextView>(ViewIds.txtRatingCnt).text = "${orderRecord.ratingCnt}$title"
        } else {
            findViewById<TextView>(ViewIds.txtRatingLabel).visibility = View.GONE
            findViewById<ImageView>(ViewIds.imgRating).visibility = View.GONE
            findViewById<TextView>(ViewIds.txtRatingCnt).visibility = View.GONE
        }

        // An empty fine text hides its strip; any other text is shown as is.
        if("" == orderRecord.fineInfo) {
            findViewById<TextView>(ViewIds.txtFineInfo).visibility = View.GONE
        } else {
            findViewById<TextView>(ViewIds.txtFineInfo).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.txtFineInfo).text = orderRecord.fineInfo
        }

        showCost()
    }

    /**
     * Cost is shown only for a known cost type with a positive amount; otherwise layoutCost keeps
     * the visibility set in the layout. An approximate cost is prefixed with its type's sign.
     */
    private fun showCost() {
        val (cost, costType) = orderRecord.orderCostRecord
        if (costType != OrderCostType.UNKNOWN && cost > BigDecimal.ZERO) {
            val currency = CurrencyCode.of(session.prefs.currency)
            val formatSet = FormatSet(currency)
            findViewById<LinearLayout>(ViewIds.layoutCost).visibility = View.VISIBLE
            val costText = formatSet.currencyFormatter.formatShort(cost).run {
                if (costType == OrderCostType.APPROXIMATE) {
                    "${costType.sign}$this"
                } else this
            }
            findViewById<TextView>(ViewIds.txtCost).text = costText
        }
    }

    /**
     * Result from frmConfirmation
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A RESULT_CANCELED or other result leaves the order untouched and this screen open.
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == confirmRequestCode) session.cancelPredvar()
    }

    /**
     * Click "accept"
     *
     * @param view View
     */
    fun onClickBtnAccept(view: View) {
        // This screen does not finish itself here. Any exception is logged and shown as a session
        // message rather than crashing the click.
        try {
            session.successPredvar()
        } catch (e: Exception) {
            e.printStackTrace()
            session.showMessage(10, "Ошибка", "Ошибка. " + e.message, false)
        }
    }

    fun onClickBtnCansel(view: View) {
        // The fine text is passed along so the dialog can show what refusing costs; "visiblebtn"
        // and "iconid" shape the dialog's buttons and icon.
        val intent = Intent(this, frmConfirmation::class.java)
            .putExtra("namebutton", "ОТКАЗ")
            .putExtra("text", "ВЫ УВЕРЕНЫ ?")
            .putExtra("iconid", R.drawable.back)
            .putExtra("visiblebtn", true)
            .putExtra("fineinfo", orderRecord.fineInfo)
        startActivityForResult(intent, confirmRequestCode)
    }

    fun onClickBtnMap(view: View) {
        // The order's address list is packed into one string with the Base64 coder and sent under
        // "adrlist" for the map screen to unpack.
        val packedAddresses = AddressRecord.packToStr(orderRecord.addressList, Base64AddressCoder.getInstance())
        val intent = Intent(baseContext, frmChooseAddress::class.java).putExtra("adrlist", packedAddresses)
        startActivity(intent)
    }

    /**
     * onCreate activity
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.frmreservorderpredlag)
        findViewById<Button>(ViewIds.btnCancel).text = "Отказ"
        findViewById<Button>(ViewIds.btnAccept).text = "Подтвердить"

        applyColors()
        TaxiApplication.getApplication().tracker.reportPredvOrderBookingConfirmationShow()
        // Assigned after applyColors, which does not read it, and before fillOrderFields, which
        // does.
        orderRecord = session.clientState.orderRecord
        fillOrderFields()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            // Returning true consumes the key, so Back does not close the screen.
            KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

}
