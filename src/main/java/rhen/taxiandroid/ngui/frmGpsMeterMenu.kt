/*
 * Shows the menu of actions available while an order is in progress and wires each grid item to an
 * action on the shared session. buildMenuItems reads order flags, client state and prefs to decide
 * which items are enabled and which icons show. The cancel item starts disabled, and a one-second
 * Timer handed to it through postInit rewrites its label with the remaining wait. Cancelling goes
 * through a confirmation screen, and only its RESULT_OK reply calls session.cancelOrder; onDestroy
 * stops the timer.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.GridView
import app.model.TripTracker
import lime.taxi.driver.id191.R
import rhen.taxiandroid.ngui.menu.MenuActivity
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.system.Base64AddressCoder
import rhen.taxiandroid.system.MainMenuRec
import java.util.Timer
import java.util.TimerTask

class frmGpsMeterMenu : MenuActivity() {
    /**
     * Read once when the activity object is constructed, so session must already hold the client
     * state at that point; every action and the countdown use this same record.
     */
    private val orderRecord: OrderRecord = session.clientState.orderRecord
    private var cancelTimer: Timer? = null

    private fun updateButtonText(button: Button) {
        // Milliseconds until cancelling unlocks, measured against the GPS meter clock rather than
        // the device clock, then cut to whole seconds. Example: 125000 ms gives 125 s, shown as
        // 02:05; at zero or below only the plain label is shown.
        val timeToCancelSeconds = (orderRecord.timestampCancelOrderEnabled - session.gpsMeter.currentTime.time) / 1000
        if (timeToCancelSeconds > 0) {
            val timeToCancelMin = (timeToCancelSeconds / 60).toInt()
            val timeToCancelSec = (timeToCancelSeconds % 60).toInt()
            button.text = "Снять заказ\n%02d:%02d".format(timeToCancelMin, timeToCancelSec)
        } else {
            button.text = "Снять заказ"
        }
        // Recomputed on every tick, so the button unlocks by itself once both the order flag and
        // the time check pass.
        button.isEnabled = orderRecord.isCanCancelOrder && orderRecord.isCanCancelOrderWithTime(session.gpsMeter.currentTime.time)
    }

    private fun callClientPhone() {
        // Falls back to asking the dispatcher when direct calls are off in prefs or the order has
        // no phone; otherwise it only opens the dialer with the number filled in, without placing
        // the call.
        if (!session.prefs.callClientDirect || "" == orderRecord.phone) {
            session.sendMessage(true, -1, "Соедините меня с клиентом")
        } else {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + orderRecord.phone)))
        }
        finish()
    }

    /**
     * Matched in onActivityResult to tell the confirmation reply apart from other results.
     */
    private val requestCodeConfirm = 1;

    private fun showCancelConfirmation() {
        val intent = Intent(this, frmConfirmation::class.java)
                .putExtra("namebutton", "СНЯТЬ ЗАКАЗ")
                .putExtra("text", "ВЫ УВЕРЕНЫ ?")
                .putExtra("iconid", R.drawable.stop)
                .putExtra("visiblebtn", true);
        startActivityForResult(intent, requestCodeConfirm);
    }

    private fun releaseOrderAction() {
        session.sendLateAsync()
        finish()
    }

    private fun openAddressListScreen() {
        // The address list travels to frmChooseAddress as one Base64-coded string in the adrlist
        // extra.
        val base64Addresses = AddressRecord.packToStr(orderRecord.addressList, Base64AddressCoder.getInstance())

        val intent = Intent(baseContext, frmChooseAddress::class.java)
            .putExtra("adrlist", base64Addresses)
        startActivity(intent)
    }

    private fun meetOrderAction() {
        showAutoOrderDialog()
    }

    private fun openPredvarOfferAction() {
        showPredvarOrderDialog()
    }

    private fun arrivedAtAddressAction() {
        // The in-place flag is refreshed before it is read, so arrival is reported only when the
        // current check passes; otherwise a warning is shown, and the menu closes either way.
        session.gpsMeter.updateEkipInPlace()
        if (session.gpsMeter.isEkipInPlace) {
            session.sendArrived()
        } else {
            session.showError("Внимание!!!", "Вы находитесь не по адресу!")
        }
        finish()
    }

    private fun startTimerUpdater(button: Button) {
        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's own thread, so the view change is posted to the UI
                // thread.
                runOnUiThread { updateButtonText(button) }
            }
        }

        // First run at once, then every 1000 ms, matching the seconds in the countdown; kept in
        // cancelTimer so onDestroy can stop it.
        timer.schedule(task, 0, 1000)
        cancelTimer = timer
    }

    override fun getMenuItems(): MutableList<MainMenuRec> = buildMenuItems()

    private fun buildMenuItems(): MutableList<MainMenuRec> {
        val result = mutableListOf<MainMenuRec>()

        // Сообщение диспетчеру
        result += MainMenuRec(
            "Сообщение диспетчеру",
            R.drawable.message,
            isEnable = true,
            onclick = { openMessageList() }
        )

        // Маршрут
        result += MainMenuRec(
            "Маршрут",
            R.drawable.route,
            isEnable = true,
            onclick = { openAddressListScreen() }
        )

        // Стою по адресу
        val stateValid = session.clientState.subState == 6
        result += MainMenuRec(
            "Стою по адресу",
            R.drawable.home,
            stateValid,
            onclick = { arrivedAtAddressAction() }
        )

        // Соединить с клиентом
        val callValid = session.clientState.state != 12 && orderRecord.idx != 0
        result += MainMenuRec(
            "Соединить с клиентом",
            R.drawable.call,
            isEnable = callValid,
            onclick = { callClientPhone() }
        )

        // Не выходят
        if (prefs.isShowClientLate) {
            val gpsMeter = session.gpsMeter
            val label = "Не выходят"
            // && binds tighter than ||: enabled when no tracking mode is set and subState is not
            // 9, or when tracking is active with a trip started and routeNum of -1, and in either
            // case only if the order allows the late report.
            val isEnabled =
                (gpsMeter.mode == TripTracker.TrackerMode.none && session.clientState.subState != 9 ||
                        gpsMeter.mode == TripTracker.TrackerMode.active && gpsMeter.tripStarted && gpsMeter.routeNum == -1) && orderRecord.isCanClientLate

            result += MainMenuRec(
                label,
                R.drawable.clock,
                isEnabled,
                onclick = { releaseOrderAction() }
            )
        }

        // Снять заказ
        result += MainMenuRec(
            "Снять заказ",
            R.drawable.stop,
            isEnable = false,
            onclick = { showCancelConfirmation() },
            postInit = ::startTimerUpdater
        )

        // Встретить заказ и авто
        if (prefs.isMeetOrder) {
            // The meet item stays enabled either way; prefs only pick the normal or blocked icon,
            // and the preliminary order item below follows the same rule.
            val iconEnabled = if (prefs.isMeetOrderForAuto) {
                R.drawable.people_meet
            } else {
                R.drawable.people_meet_blocked
            }
            result += MainMenuRec(
                getString(R.string.menu_meet_order_for_auto),
                iconEnabled,
                isEnable = true,
                onclick = { meetOrderAction() }
            )
        }

        // Предварительный заказ
        val preIconEnabled = if (session.prefs.isPredvarOrderForAuto) {
            R.drawable.predvar_offer
        } else {
            R.drawable.predvar_offer_blocked
        }
        result += MainMenuRec(
            getString(R.string.menu_predvar_order_for_auto),
            preIconEnabled,
            isEnable = true,
            onclick = { openPredvarOfferAction() }
        )

        // Предварительные заказы
        result += MainMenuRec(
            "Предварит. заказы",
            R.drawable.predvar,
            isEnable = true,
            onclick = { openReservationOrderList() }
        )

        return result
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed reply to the cancel dialog cancels the order and closes the menu; any
        // other result leaves the menu open.
        if (resultCode == Activity.RESULT_OK && requestCode == requestCodeConfirm)
            run {
                session.cancelOrder()
                finish()
            }
    }

    override fun reload() {
        // Reloading closes this menu instead of rebuilding its items.
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.frmmainmenu)

        val app = getApplicationContext() as TaxiApplication
        // buildMenuItems reads prefs, so it is assigned before the menu is refreshed.
        this.prefs = app.prefs
        this.menuAdapter = MenuAdapter()
        val menuGrid = findViewById<GridView>(ViewIds.menuGrid)
        menuGrid.adapter = this.menuAdapter

        refreshMenu()
    }

    override fun onDestroy() {
        cancelTimer?.cancel()  // Останавливаем таймер при завершении Activity
        cancelTimer = null
        super.onDestroy()
    }
}
