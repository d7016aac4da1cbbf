/*
 * Drives the taxi meter screen: it reads the shared trip meter from the session and paints cost,
 * distance, time, tariff caption and credit text. It also relabels the left and right buttons for
 * the meter mode (none, active, pause) and the order sub-state. onCreate wires the listeners and
 * builds the moving dialog, then calls refreshTrip, updateButtons and startTicker; after that a
 * one-second Timer posts refreshTrip onto the UI thread, and refreshTrip always ends in
 * updateButtons. The right button starts, pauses or resumes the trip, while the left one opens the
 * route, finishes a paused trip, or closes the order through an optional receipt and a rating
 * screen. Results from the tariff picker, alarm confirmation and rating screens come back through
 * onActivityResult, and receipt tasks report back through onTaskComplete.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.LocationManager
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.currency.format.CurrencyCode
import app.format.FormatSet
import app.gps.meter.TripMeter
import app.model.TripTracker
import app.model.UiMessage
import java.io.FileInputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.MessageFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import lime.taxi.driver.id191.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.system.Base64AddressCoder
import rhen.taxiandroid.system.ServerClock
import rhen.taxiandroid.system.SoundPlayer
import rhen.taxiandroid.system.task.BaseTask
import rhen.taxiandroid.system.task.FiscalCheckTask
import rhen.taxiandroid.system.task.TaskCompleteListener
import rhen.taxiandroid.system.task.TaskDialogController

class frmGPSMeter : BaseActivity(), TaskCompleteListener {
    /**
     * Set only for the length of one onClickBtnRight call made by onForceWaitClick;
     * startOrShowWait reads it to show the paid-wait question instead of starting the trip at
     * once.
     */
    private var waitRequested: Boolean = false
    /**
     * Snapshot of gpsMeter.mode taken by onCreate and updateButtons. The click handlers call
     * updateButtons first, so they branch on a fresh value rather than one left over from the last
     * tick.
     */
    private var state: TripTracker.TrackerMode? = null
    /**
     * Server-clock time at which the idle meter was first seen in sub-state 6 or 7; null means no
     * timeout is being counted.
     */
    private var lastTick: Date? = null
    /**
     * One-second timer created by startTicker and cancelled in onDestroy.
     */
    private var ticker: Timer? = null
    /**
     * Built once in onCreate. refreshTrip dereferences it with !!, so it has to exist before the
     * first refresh.
     */
    private var movingDialog: AlertDialog? = null
    /**
     * Built lazily the first time startOrShowWait needs it, then reused.
     */
    private var freeWaitDialog: AlertDialog? = null
    /**
     * Cost text colour taken from the layout in onCreate. refreshTrip restores it when neither the
     * bad-signal colour nor the sub-state 9 colour applies.
     */
    private var defaultTextColor: Int = 0
    /**
     * Raised after a cancelled receipt task or one with response status 3, and passed into every
     * later FiscalCheckTask.
     */
    private var fiscalFailed = false
    /**
     * Read from the param_auto_run intent extra. startMeterFromFreeWait also raises it around a
     * single start attempt so that startOrShowWait takes its paid-wait branch.
     */
    private var autoRun: Boolean = false
    /**
     * Shared by fiscalTaskRunner and handed to every receipt task it starts.
     */
    private lateinit var progressDialog: ProgressDialog
    private lateinit var fiscalTaskRunner: TaskDialogController

    lateinit var statusBar: StatusBar
    lateinit var gpsMeter: TripMeter

    /**
     * Request codes told apart in onActivityResult: tariff picker, alarm confirmation and rating
     * screen.
     */
    private val requestTariff: Int = 1

    private val requestAlarm: Int = 2

    private val requestRate: Int = 4

    /**
     * Seconds an idle meter opened from sub-state 6 or 7 may stay up. The check uses a strict
     * greater-than on whole seconds, so the close happens on the first tick at least 181 seconds
     * after lastTick.
     */
    val waitLimit = 180

    private val logger: Logger = LoggerFactory.getLogger(frmGPSMeter::class.java)

    lateinit var soundPlayer: SoundPlayer

    /**
     * Each listener forwards to a companion handler with this activity as its first argument,
     * which lets the static handlers reach the private fields.
     */
    private val waitListener = View.OnClickListener { view -> onWaitToggleClick(this, view) }

    private val fiscalListener = View.OnClickListener { view -> onFiscalClick(this, view) }

    private val addPointListener = View.OnClickListener { view -> onAddPointClick(this, view) }

    private val forceWaitListener = View.OnClickListener { view -> onForceWaitClick(this, view) }

    /**
     * Goes straight to finishTripRating unless all three session fiscal flags are set. Otherwise
     * it asks whether to make a receipt: yes starts the receipt task, no goes on to rating, and
     * the neutral button only closes the dialog, which leaves the order open.
     */
    fun requestFiscalOrFinish() {
        if (!session.isFiscalNotNo || !session.isFiscalRequiredNotNo || !session.isFiscalReqRequired) {
            finishTripRating()
        } else AlertDialog.Builder(this).setTitle(
            "Внимание"
        ).setMessage("Сформировать чек ?").setPositiveButton(
            "Да"
        ) { di, i -> sendFiscalOnConfirm(this, di, i) }.setNegativeButton(
            "Нет"
        ) { di, i -> dismissAndRate(this, di, i) }.setNeutralButton(
            "Отмена"
        ) { di, i -> dismissDialog(di, i) }.show()
    }

    /**
     * Picks how the trip starts once a tariff is set. If the order allows paid wait time and
     * autoRun is set, it starts in wait mode only when the tariff has a nonzero costWaiting, and
     * starts normally otherwise. Without that, a call with waitRequested shows the free-wait
     * question and does not start. Any other call starts normally.
     */
    private fun startOrShowWait() {
        if (session.getClientState().orderRecord.isCanTaxWaitTime && autoRun) {
            // compareTo is used rather than equals, so a scale difference such as 0 against 0.00
            // still counts as zero.
            if (gpsMeter.tarificator.costWaiting.compareTo(
                    BigDecimal.ZERO
                ) != 0
            ) {
                setWaiting(true)
                return
            }
            setWaiting(false)
        } else if (waitRequested) {
            // The dialog is created on first need; later calls show the same instance again.
            if (freeWaitDialog == null) {
                createFreeWaitDialog()
            }
            freeWaitDialog!!.show()
        } else {
            setWaiting(false)
        }
    }

    /**
     * Builds the tariff text and name. It uses the tariff's own taxCaption when that is non-empty,
     * and otherwise a default of cost per km, cost per minute and payment type. In either case the
     * named placeholders are then filled from the tarificator.
     */
    private fun fillTariffCaption(formatSet: FormatSet, tarificator: Tarificator) {
        val paytype = session.getClientState().orderRecord.paymenttype
        var taxCaption: String? =
            tarificator.taxCaption
        // An empty caption is treated like a missing one, so the default text is used in both
        // cases.
        if (taxCaption == null || !(taxCaption.length > 0)) {
            taxCaption = null
        }
        // costidle is handled as a per-hour price: it is divided by 60 to two places, so 150 is
        // shown as 2.50 per minute.
        val caption = taxCaption ?: MessageFormat.format(
            "{0}/км\n{1}/мин\nОплата: {2}",
            *arrayOf(formatSet.currencyFormatter.formatShort(tarificator.costkm),
                formatSet.currencyFormatter.formatShort(
                    tarificator.costidle.divide(BigDecimal(60), 2,
                        RoundingMode.HALF_UP)
                ), formatSet.choiceFormat.format(paytype))
        )
        // Every placeholder ends in its own percent sign, so %wait% never matches inside %waith%
        // and the order of replacements does not change the result. For example,
        // %timefreewaitingm% turns timeFreeWaiting 300 into 5.0, and %costwaiting% turns
        // costWaiting 120 into 2.00. Carriage returns are removed last, so CRLF line ends in a
        // caption show as single breaks.
        val captionText = caption
            .replace("%dv%", formatSet.amountFormat.format(tarificator.costkm))
            .replace("%wait%", formatSet.amountFormat.format(tarificator.costidle.divide(BigDecimal(60), 2, RoundingMode.HALF_UP)))
            .replace("%waith%", formatSet.amountFormat.format(tarificator.costidle))
            .replace("%pos%", formatSet.amountFormat.format(tarificator.costposad))
            .replace("%min%", formatSet.amountFormat.format(tarificator.mincost))
            .replace("%free%", formatSet.amountFormat.format(tarificator.maxFreeStandTime))
            .replace("%paytype%", formatSet.choiceFormat.format(paytype))
            .replace("%timefreewaiting%", formatSet.amountFormat.format(tarificator.timeFreeWaiting))
            .replace("%timefreewaitingm%", formatSet.amountFormat.format(BigDecimal(tarificator.timeFreeWaiting).divide(BigDecimal(60), 1, RoundingMode.HALF_UP)))
            .replace("%costwaiting%", formatSet.amountFormat.format(tarificator.costWaiting.divide(BigDecimal(60),  2, RoundingMode.HALF_UP)))
            .replace("%costwaitingh%", formatSet.amountFormat.format(tarificator.costWaiting))
            .replace(Character.toString('\r'), "")

        (findViewById<View>(ViewIds.txtTariffCaption) as TextView).text = captionText
        (findViewById<View>(ViewIds.txtTariffName) as TextView).text = tarificator.name
    }

    /**
     * Sets the meter wait flag before startTripNow, so the trip starts already in the chosen mode;
     * the buttons are then repainted for the new mode.
     */
    private fun setWaiting(waiting: Boolean) {
        gpsMeter.isWaitMode = waiting
        gpsMeter.startTripNow()
        updateButtons()
    }

    /**
     * Simple one-button message box, used by the add-point flow when the meter has no GPS data.
     */
    private fun showInfoDialog(title: String, message: String?) {
        AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(
            "ОК"
        ) { di, i -> dismissInfoDialog(di, i) }.show()
    }

    /**
     * Schedules a check every 1000 ms, with the first run at once. TimerTask runs on a background
     * thread, so the work is posted to a view and then runs on the UI thread, where view access is
     * allowed.
     */
    private fun startTicker() {
        ticker = Timer()
        ticker!!.schedule(object : TimerTask() {
            override fun run() {
                (findViewById<View>(ViewIds.txtTripTime) as TextView)
                    .post { checkStaleState(this@frmGPSMeter) }
            }

            // Returns to the order screens when the last tick is older than waitLimit seconds
            private fun checkStaleState(meter: frmGPSMeter) {
                meter.refreshTrip()
                // Both times are cut to whole seconds before subtracting. With lastTick at 1000900
                // ms and now at 1181200 ms the result is 1181 - 1000 = 181, which is above 180, so
                // the screen closes.
                if (lastTick != null && ((ServerClock.getNow().time / 1000) - (lastTick!!.time / 1000)) > waitLimit) {
                    // Cleared first, so ticks that run before the activity is actually gone do not
                    // call closeAllActivities again.
                    lastTick = null
                    logger.debug("CatchError 25 OldState = " + session.getClientState()
                            .state + ",OldSubState = " + session.getClientState()
                            .subState)
                    session.closeAllActivities(
                        session.getClientState().state,
                        session.getClientState().subState
                    )
                }
            }
        }, 0, 1000)
    }

    /**
     * Re-reads the meter mode into state and relabels both main buttons. In none mode the labels
     * depend on the sub-state, in active they become route and pause, and in pause they become
     * stop and resume. It then sets the visibility of the add-point, wait, receipt and paid-wait
     * buttons and their two rows.
     */
    private fun updateButtons() {
        state = gpsMeter.mode
        // An idle meter opened from the order (sub-states 6 and 7) dates lastTick; the ticker
        // goes back to the order screens once it is older than waitLimit seconds.
        if (state != TripTracker.TrackerMode.none) lastTick = null
        // With no trip running the right button becomes Start. The left label is picked by
        // checking sub-state 6 or 7, then 8, then 9, then state 0; if none of these match, it
        // keeps whatever it showed before.
        if (state == TripTracker.TrackerMode.none) {
            (findViewById<View>(ViewIds.btnRight) as Button)
                .setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f)
            if (session.getClientState().subState == 7 ||
                session.getClientState().subState == 6) {
                if (lastTick == null) lastTick = ServerClock.getNow()
                findViewById<Button>(ViewIds.btnLeft)
                    .text = "К заказу"
                findViewById<Button>(ViewIds.btnLeft)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.back_small),
                        null, null, null
                    )
            } else if (session.getClientState().subState == 8) {
                findViewById<Button>(ViewIds.btnLeft)
                    .text = "Маршрут"
                findViewById<Button>(ViewIds.btnLeft)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.route_small),
                        null, null, null
                    )
            } else if (session.getClientState().subState ==
                    9) {
                findViewById<Button>(ViewIds.btnLeft)
                    .text = "Назад"
                findViewById<Button>(ViewIds.btnLeft)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.back_small),
                        null, null, null
                    )
                // In sub-state 9 the start button may be disabled for an order that is already
                // completed; see updateStartButton.
                updateStartButton()
            } else if (session.getClientState().state == 0) {
                findViewById<Button>(ViewIds.btnLeft)
                    .text = "Маршрут"
                findViewById<Button>(ViewIds.btnLeft)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.route_small),
                        null, null, null
                    )
            }
            findViewById<Button>(ViewIds.btnRight).text = "Старт"
            findViewById<Button>(ViewIds.btnRight)
                .setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.play),
                    null, null, null
                )
        }
        if (state == TripTracker.TrackerMode.active) {
            findViewById<Button>(ViewIds.btnRight)
                .setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f)
            findViewById<Button>(ViewIds.btnLeft).text =
                "Маршрут"
            findViewById<Button>(ViewIds.btnLeft)
                .setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.route_small),
                    null, null, null
                )
            findViewById<Button>(ViewIds.btnRight)
                .text = "Пауза"
            findViewById<Button>(ViewIds.btnRight)
                .setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.pause),
                    null, null, null
                )
            findViewById<Button>(ViewIds.btnRight)
                .setEnabled(true)
        }
        // The smaller text size and single line keep the longer resume label on one line of the
        // right button.
        if (state == TripTracker.TrackerMode.pause) {
            findViewById<Button>(ViewIds.btnRight)
                .setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
            findViewById<Button>(ViewIds.btnLeft).text =
                "Стоп"
            findViewById<Button>(ViewIds.btnLeft)
                .setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.stop),
                    null, null, null
                )
            findViewById<Button>(ViewIds.btnRight)
                .maxLines = 1
            findViewById<Button>(ViewIds.btnRight)
                .text = "Продолжить"
            findViewById<Button>(ViewIds.btnRight)
                .setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.resume),
                    null, null, null
                )
            updateStartButton()
        }
        updateRouteButton()
        updateWaitButton()
        // The trip row is shown only while a trip is running and at least one of add-point or wait
        // is visible. INVISIBLE children still take space, so the row itself is set to GONE to
        // collapse.
        if (gpsMeter.mode != TripTracker.TrackerMode.none && (
                    (findViewById<View>(ViewIds.btnAddPoint) as Button).visibility != View.INVISIBLE || (
                            (findViewById<View>(ViewIds.btnWait) as Button).visibility != View.INVISIBLE
                            ))) {
            (findViewById<View>(ViewIds.layoutTripButtons) as LinearLayout).visibility = View.VISIBLE
        } else {
            (findViewById<View>(ViewIds.layoutTripButtons) as LinearLayout)
                .visibility =
                View.GONE
        }
        // The receipt button appears only when the meter is idle in sub-state 9 with fiscal
        // enabled, and it is greyed out unless the required flag is also set.
        if (gpsMeter.mode == TripTracker.TrackerMode.none && session.getClientState()
                .subState == 9 && session.isFiscalNotNo) {
            (findViewById<View>(ViewIds.btnFiscal) as Button).visibility = View.VISIBLE
            (findViewById<View>(ViewIds.btnFiscal) as Button).isEnabled =
                session.isFiscalRequiredNotNo
        } else {
            (findViewById<View>(ViewIds.btnFiscal) as Button).visibility = View.INVISIBLE
        }
        // Runs before the extra-row check below because that check reads the paid-wait button's
        // visibility.
        updateWaitTimeButton()
        // The extra row collapses only when both the receipt button and the paid-wait button are
        // invisible; if either one shows, the row is visible.
        if ((findViewById<View>(ViewIds.layoutExtraButtons) as LinearLayout) != null && (
                    (findViewById<View>(ViewIds.btnFiscal) as Button).visibility == View.INVISIBLE && (
                            (findViewById<View>(ViewIds.btnPaidWait) as Button).visibility == View.INVISIBLE
                            ))) {
            (findViewById<View>(ViewIds.layoutExtraButtons) as LinearLayout).visibility = View.GONE
        } else {
            (findViewById<View>(ViewIds.layoutExtraButtons) as LinearLayout)
                .visibility =
                View.VISIBLE
        }
    }

    /**
     * Add-point is offered only while the trip is active and the tariff either has a GPS zone grid
     * with a matrix or has a condition with a nonzero route-change cost.
     */
    private fun updateRouteButton() {
        if (state == TripTracker.TrackerMode.active && gpsTariffGridOrTariffCond()) {
            (findViewById<View>(ViewIds.btnAddPoint) as Button).visibility = View.VISIBLE
        } else {
            (findViewById<View>(ViewIds.btnAddPoint) as Button)
                .visibility =
                View.INVISIBLE
        }
    }

    /**
     * A null tariff gives false. && binds tighter than ||, so the grid branch needs both a
     * non-empty polygon list and a non-empty matrix, while the route-cost check is enough on its
     * own.
     */
    private fun gpsTariffGridOrTariffCond(): Boolean {
        return gpsMeter.tariff != null && (gpsMeter.tariff!!.gpsTariffGrid.polygonList.isNotEmpty() &&
                gpsMeter.tariff!!.gpsTariffGrid.tariffingMatrix.isNotEmpty() ||
                (hasRouteCostChange(gpsMeter.tariff!!.tariffcondList)
                        ))
    }

    /**
     * Returns true at the first condition with a nonzero costChangeRoute; an empty list returns
     * false.
     */
    private fun hasRouteCostChange(tariffConds: List<TariffCond>): Boolean {
        for (tariffCond in tariffConds) {
            if (tariffCond.tarificator.costChangeRoute.compareTo(BigDecimal.ZERO) != 0) {
                return true
            }
        }
        return false
    }

    /**
     * Start stays enabled unless all three of these hold: this trip number equals the last
     * completed order index, the meter is idle, and restartSkipped is set. !== compares
     * references, which gives the same result as equality for enum constants.
     */
    private fun updateStartButton() {
        findViewById<Button>(ViewIds.btnRight)
            .isEnabled =
            prefs.lastCompletedOrderIdx != gpsMeter.tripNumber
                    || gpsMeter.mode !== TripTracker.TrackerMode.none || !prefs.restartSkipped
    }

    /**
     * Clears the satellite placeholder flag, then either opens the rating screen or finishes the
     * order right away. A rating result comes back under requestRate in onActivityResult, which
     * sends the rating and then finishes the order.
     */
    private fun finishTripRating() {
        gpsMeter.setSatelliteCountPlaceholder(false)
        // The rating screen opens whenever askRating is set; the trip-number part adds no
        // further condition.
        if (prefs.askRating && gpsMeter.tripNumber > 0 || prefs.askRating) {
            val intent = Intent().setClass(this, frmRating::class.java)
            startActivityForResult(intent, requestRate)
        } else {
            session.finishOrder()
        }
    }

    /**
     * The paid-wait button shows when the meter is idle outside sub-state 9 and startTaxWaitType
     * is not 0, and it is enabled only if the order allows paid wait time. In every other case it
     * is hidden.
     */
    private fun updateWaitTimeButton() {
        if (gpsMeter.mode == TripTracker.TrackerMode.none && session.getClientState()
                .subState != 9) {
            if (session.prefs.startTaxWaitType == 0) {
                (findViewById<View>(ViewIds.btnPaidWait) as Button).visibility = View.INVISIBLE
            } else {
                (findViewById<View>(ViewIds.btnPaidWait) as Button).visibility = View.VISIBLE
            }
            (findViewById<View>(ViewIds.btnPaidWait) as Button).isEnabled =
                session.getClientState().orderRecord.isCanTaxWaitTime
        } else {
            (findViewById<View>(ViewIds.btnPaidWait) as Button).visibility = View.INVISIBLE
        }
    }

    /**
     * The wait toggle is visible only while the trip is active under a tariff with a nonzero
     * costWaiting. Its tint is set in a call posted to the button, which reads tripStarted when it
     * runs.
     */
    private fun updateWaitButton() {
        if (gpsMeter.tarificator.costWaiting.compareTo(BigDecimal.ZERO) != 0 && state === TripTracker.TrackerMode.active) {
            (findViewById<View>(ViewIds.btnWait) as Button).visibility = View.VISIBLE
            (findViewById<View>(ViewIds.btnWait) as Button).post { updateWaitButtonColor(this@frmGPSMeter) }
            return
        }
        (findViewById<View>(ViewIds.btnWait) as Button).visibility = View.INVISIBLE
    }

    /**
     * Repaints every meter field once from gpsMeter and the session. It is called from onCreate,
     * on each tick and after a trip finishes. It also handles the one-shot price-fixed and stop
     * events and ends with updateButtons.
     */
    private fun refreshTrip() {
        statusBar.refresh()
        val refreshFormatSet =
            FormatSet(CurrencyCode.of(session.prefs.currency))
        val refreshTarificator = gpsMeter.tarificator
        fillTariffCaption(refreshFormatSet, refreshTarificator)

        // The green background set here for sub-state 9 is cleared to transparent only when the
        // right button starts a trip.
        if (session.getClientState().subState ==
            9
        ) {
            (findViewById<TextView>(ViewIds.txtCost))
                .setBackgroundColor(
                    resources.getColor(R.color.Green)
                )
        }

        val costView = findViewById<TextView>(
            ViewIds.txtCost
        )
        // Orange for a bad GPS signal takes priority over the black used in sub-state 9.
        if (gpsMeter.signal === TripTracker.SignalState.BadSignal) {
            costView.setTextColor(resources.getColor(R.color.Orange))
        } else if (session.getClientState().subState == 9) {
            costView.setTextColor(resources.getColor(R.color.Black))
        } else {
            costView.setTextColor(defaultTextColor)
        }
        // In sub-state 9 the credit line shows the full cost, while the big cost field then shows
        // getTotalCostValue, the cost after the credit, instead.
        var newCost = gpsMeter.calcTotalSum()
        val recOrder = session.getClientState().orderRecord
        // hasMaxCredit and hasMaxCreditPercent mark a credit limit by amount and by percent; the
        // text differs for contract payment (type 1) and other payment types.
        val hasMaxCredit = recOrder.maxcredit.compareTo(
            BigDecimal.ZERO
        ) != 0
        val hasMaxCreditPercent = recOrder.maxcredit_percent.compareTo(
            BigDecimal.ZERO
        ) != 0
        var creditText = ""
        // With neither limit set the credit line is hidden and creditText stays unused.
        if (!hasMaxCredit && !hasMaxCreditPercent) {
            findViewById<TextView>(ViewIds.txtCredit)
                .visibility =
                View.GONE
        } else {
            if (session.getClientState().subState ==
                9
            ) {
                (findViewById<View>(ViewIds.txtCredit) as TextView)
                    .setText(
                        MessageFormat
                            .format(
                                "Полная стоимость: {0}.", refreshFormatSet
                                    .currencyFormatter
                                    .formatShort(newCost)
                            )
                    )
                newCost = gpsMeter.getTotalCostValue()
            } else {
                // Example for contract payment with maxcredit 500 and maxcredit_percent 10: both
                // flags are true, so the amount pattern with {0} gets the or-percent part
                // appended. With only the percent set, the percent pattern replaces it instead.
                if (recOrder.paymenttype == 1) {
                    creditText = ""
                    if (hasMaxCredit) {
                        creditText = "Оплата по договору до {0}"
                    }
                    if (hasMaxCreditPercent) {
                        creditText = if (hasMaxCredit) {
                            creditText + " или {1,number,percent}"
                        } else {
                            "Скидка {1,number,percent}"
                        }
                    }
                } else {
                    creditText = ""
                    if (hasMaxCredit) {
                        creditText = "Оплата бонусами до {0}"
                    }
                    if (hasMaxCreditPercent) {
                        creditText = if (hasMaxCredit)
                            creditText + " или {1,number,percent}"
                         else {
                            "Оплата бонусами до {1,number,percent}"
                        }
                    }
                }
                // The same two arguments are passed whichever pattern was chosen; a pattern that
                // leaves out {0} or {1} simply ignores that argument.
                findViewById<TextView>(ViewIds.txtCredit)
                            .text = MessageFormat.format(
                                creditText, refreshFormatSet.currencyFormatter.formatShort(recOrder.maxcredit),
                                recOrder.maxcredit_percent.divide(BigDecimal(100), 2,
                                    RoundingMode.HALF_UP)
                            )
            }
            findViewById<TextView>(ViewIds.txtCredit)
                .visibility =
                View.VISIBLE
        }
        // The 0.# pattern keeps at most one decimal, so a distance of 12.345 km is shown as 12.3.
        findViewById<TextView>(ViewIds.txtDistance)
            .text = MessageFormat.format(
            "Расстояние: {0,number,0.#} км.",
            gpsMeter.recorder.getTotalAllDist()
        )
        findViewById<TextView>(ViewIds.txtTripTime)
            .text = MessageFormat.format(
            "Время в пути: {0}",
            refreshFormatSet.timeFormat.format(gpsMeter.getTripTime())
        )
        val costText: String = refreshFormatSet.currencyFormatter.formatFull(newCost)
        findViewById<TextView>(ViewIds.txtCost)
            .text = costText
        // The overlay receives the same text and the colour just set, so the colour choice above
        // must come before this call.
        session.showOverlayCost(costText,
            findViewById<TextView>(ViewIds.txtCost)
            .currentTextColor)
        // priceFixed is a one-shot flag: it is cleared here so the tariff name toast and beep
        // happen once.
        if (gpsMeter.priceFixed) {
            gpsMeter.priceFixed = false
            Toast.makeText(
                this,
                refreshTarificator.name,
                Toast.LENGTH_LONG
            ).show()
            soundPlayer.playBeep()
        }
        // The moving dialog is shown once per stop event by clearing stopped, and hidden again
        // when the condition no longer holds.
        if (gpsMeter.stopped && !gpsMeter.isNoticed) {
            // !! relies on createMovingDialog having run in onCreate before the first refresh. The
            // flag is cleared only when the dialog actually opens.
            if (!movingDialog!!.isShowing) {
                movingDialog!!.show()
                gpsMeter.stopped = false
            }
        } else if(movingDialog!!.isShowing) {
            movingDialog!!.dismiss()
        }

        updateButtons()
    }

    /**
     * The positive button keeps wait mode and marks the stop as noticed. The negative button
     * switches the trip state off if it is started and repaints the buttons.
     */
    fun createMovingDialog() {
        val builder = AlertDialog.Builder(
            this
        )
        builder.setMessage("Вы начали движение. Отключить режим ожидания?").setCancelable(true).setPositiveButton(
            "Отмена"
        ) { di, i -> resumeFromWait(this, di, i) }.setNegativeButton(
            "Отключить"
        ) { di, i -> stopWaitAndRefresh(this, di, i) }
        movingDialog = builder.create()
    }

    /**
     * The negative button repeats the start flow with autoRun raised, so startOrShowWait takes its
     * paid-wait branch; the positive button only closes the dialog.
     */
    fun createFreeWaitDialog() {
        val builder = AlertDialog.Builder(
            this
        )
        builder.setMessage("Бесплатное время ожидания вышло. Запустить таксометр в режиме платного ожидания?").setCancelable(true).setPositiveButton(
            "Отмена"
        ) { di, i -> closeFreeWaitDialog(di, i) }.setNegativeButton(
            "Запустить"
        ) { di, i -> startMeterFromFreeWait(this, di, i) }
        freeWaitDialog = builder.create()
    }

    /**
     * Loads a logo bitmap from the logo folder under baseDir. Any Throwable, such as a missing
     * file or a read error, is logged with the path and gives null.
     */
    fun getRemoteImage(logoId: String?): Bitmap? {
        val fileName: String = prefs.baseDir + "logo/" + logoId
        try {
            return FileInputStream(fileName).buffered().use { input ->
                BitmapFactory.decodeStream(input)
            }
        } catch (th: Throwable) {
            logger.error("getRemoteImage: $fileName",th)
        }
        return null
    }

    fun setPaymentHandler(paymentHandler: NavAppAdapter) {
    }

    /**
     * Only receipt tasks are handled. A cancelled task or a response with status 3 shows an error
     * toast, raises fiscalFailed for the next attempt and stops. Otherwise the receipt URL is
     * opened in frmNews with showtype 7 and stored on the order record.
     */
    override fun onTaskComplete(task: BaseTask) {
        if (task is FiscalCheckTask) {
            if (task.isCancelled || task.response!!.status == 3) {
                Toast.makeText(this, "Ошибка при формировании чека", Toast.LENGTH_SHORT).show()
                fiscalFailed = true
                return
            }
            startActivity(
                Intent(
                    this,
                    frmNews::class.java
                ).putExtra("showtype", 7).putExtra(
                    "webpath",
                    task.response!!.url
                )
            )
            session.getClientState().orderRecord.fiscalUrl =
                task.response!!.url
        }
    }

    /**
     * Each request code is handled only with RESULT_OK; cancelled results from any screen are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Because of short-circuit evaluation, sendMessage is called only after the OK and alarm
        // checks pass, and the tracker report follows only if sendMessage returns true.
        if (resultCode == Activity.RESULT_OK && requestCode == requestAlarm && session.sendMessage(
                true,
                -2,
                "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!"
            )
        ) {
            session.tracker.reportAlarm()
        }
        var idx: Int? = null

        if (resultCode == Activity.RESULT_OK && requestCode == requestTariff) {
            // A missing intent gives null, so no tariff matches; an intent without the idx extra
            // gives -1.
            idx = if (data == null) null else data.getIntExtra("idx", -1)
            // Each tariff whose idx matches is applied, and then the trip start flow runs.
            for (tariff in prefs.tariffs) {
                if (idx != null && tariff.idx == idx) {
                    gpsMeter.applyTariff(tariff)
                    startOrShowWait()
                }
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == requestRate) {
            // A missing intent sends a rating of 0; the order is finished either way.
            val rate: Int = if (data != null) data.getIntExtra("rate", 0) else 0
            session.sendRating(gpsMeter.tripNumber, rate)
            session.finishOrder()
        }
    }

    /**
     * Opens a confirmation screen; the alarm message itself is sent in onActivityResult once the
     * screen returns OK.
     */
    fun onClickBtnAlarm(view: View) {
        startActivityForResult(
            Intent(
                baseContext,
                frmConfirmation::class.java
            ).putExtra("namebutton", "ТРЕВОГА").putExtra("text", "ВЫ УВЕРЕНЫ ?").putExtra(
                "iconid",
                R.drawable.alarm
            ).putExtra("visiblebtn", true),
            requestAlarm
        )
    }

    /**
     * Branches on the refreshed state. Idle in sub-state 9 closes the order through the receipt
     * question; idle in 6 or 7 returns to the order screens. Active, or session state 0, opens the
     * address list, and paused finishes the trip.
     */
    fun onClickBtnLeft(view: View) {
        updateButtons()
        if (state == TripTracker.TrackerMode.none) {
            if (session.getClientState()
                    .subState == 9
            ) {
                requestFiscalOrFinish()
                return
            } else if (session.getClientState()
                    .subState == 7 ||
                session.getClientState()
                    .subState == 6) {
                logger.debug("CatchError 24 OldState = " + session.getClientState()
                    .state + ",OldSubState = " + session.getClientState().subState)
                session.closeAllActivities(
                    session.getClientState().state,
                    session.getClientState().subState
                )
                return
            }
        }
        if (state == TripTracker.TrackerMode.active || session.getClientState()
                .state == 0) {
            // The order's address list is packed into one string with the Base64 coder so it fits
            // in a single extra.
            startActivity(
                Intent(
                    baseContext,
                    frmChooseAddress::class.java
                ).putExtra(
                    "adrlist",
                    AddressRecord.packToStr(
                        session.getClientState().orderRecord.addressList,
                        Base64AddressCoder.getInstance()
                    )
                )
            )
        }
        if (state == TripTracker.TrackerMode.pause) {
            setWaitLabelVisible(false)
            // A fresh trip UUID is saved before finishing; onFiscalClick later checks the trip
            // sender for this UUID.
            prefs.saveTripUuid(UUID.randomUUID().toString())
            gpsMeter.finishTripNow()
            // Both the full sum and the amount after credit are read after finishTripNow, so the
            // spoken announcement uses the final figures.
            val costFull = gpsMeter.calcTotalSum()
            val costToPay =
                gpsMeter.getTotalCostValue()
            soundPlayer.announceTripCostAsync(
                costFull,
                costToPay,
                session.prefs.currency,
                if (gpsMeter.tariff == null) null else gpsMeter.tariff!!.taxometrSounds
            )
            // Paints the final cost at once instead of waiting for the next tick.
            refreshTrip()
        }
        updateButtons()
    }

    fun onClickBtnMenu(view: View) {
        startActivity(
            Intent(
                baseContext,
                frmGpsMeterMenu::class.java
            )
        )
    }

    /**
     * view may be null because onCreate with autoRun, onForceWaitClick and startMeterFromFreeWait
     * call this directly.
     */
    fun onClickBtnRight(view: View?) {
        updateButtons()
        if (state == TripTracker.TrackerMode.none) {
            // Starting is refused while the crew is not at the address, unless no tariff has been
            // chosen yet.
            if (!checkAddressOk()) {
                return
            }
            // If the GPS provider is off, an alert is shown and the trip does not start.
            if (!(getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder(this).setIcon(
                    android.R.drawable.ic_dialog_alert
                ).setTitle(
                    "Включите GPS"
                ).setMessage(
                    "На вашем устройстве выключен GPS. Для продолжения работы включите его в настройках устройства."
                ).setPositiveButton(
                    android.R.string.ok,
                    null
                ).show()
                return
            } else if (gpsMeter.tarificator.idx == -1) {
                val tariffs = prefs.tariffs
                if (tariffs.size != 0) {
                    if (tariffs.size == 1) {
                        gpsMeter.applyTariff(tariffs[0])
                        startOrShowWait()
                    } else {
                        startActivityForResult(
                            Intent(
                                this,
                                frmButtonList::class.java
                            ),
                            requestTariff
                        )
                    }
                }
            } else {
                startOrShowWait()
            }
            (findViewById<View>(ViewIds.txtCost) as TextView)
                .setBackgroundColor(Color.TRANSPARENT)
        } else if(state == TripTracker.TrackerMode.active) {
            // Pausing shows the pause label in place of the meter info block.
            setWaitLabelVisible(true)
            gpsMeter.pauseTrip()
        } else if (state == TripTracker.TrackerMode.pause) {
            setWaitLabelVisible(false)
            gpsMeter.startTripNow()
        }
        updateButtons()
    }

    /**
     * Asks the session meter to recompute whether the crew is in place. The check also passes when
     * the tarificator idx is -1; otherwise an error is shown and false is returned.
     */
    private fun checkAddressOk(): Boolean {
        session.getGpsMeter().updateEkipInPlace()
        if (session.getGpsMeter().isEkipInPlace || gpsMeter.tarificator.idx == -1) {
            return true
        }
        session.showError(
            "Внимание!!!",
            "Вы находитесь не по адресу!"
        )
        return false
    }

    /**
     * Swaps the pause label and the meter info block. INVISIBLE keeps each one's layout space, so
     * the screen does not shift.
     */
    private fun setWaitLabelVisible(visible: Boolean) {
        if (visible) {
            findViewById<TextView>(ViewIds.txtPause)
                .visibility =
                View.VISIBLE
            findViewById<LinearLayout>(ViewIds.layoutMeterInfo)
                .visibility =
                View.INVISIBLE
            return
        }
        findViewById<TextView>(ViewIds.txtPause)
            .visibility =
            View.INVISIBLE
        findViewById<LinearLayout>(ViewIds.layoutMeterInfo)
            .visibility =
            View.VISIBLE
    }

    /**
     * Window features are requested before setContentView, as Android requires; the listeners and
     * views are looked up only after the layout is set.
     */
    override fun onCreate(bundle: Bundle?) {
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG)
        super.onAttachedToWindow()
        super.onCreate(bundle)
        if (prefs.isDayTheme) {
            setTheme(R.style.DayTheme)
        } else {
            setTheme(R.style.NightTheme)
        }
        autoRun = getIntent().getBooleanExtra("param_auto_run", false)
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requestWindowFeature(Window.FEATURE_PROGRESS)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.frmgpsmeter)
        findViewById<Button>(ViewIds.btnFiscal)
            .setOnClickListener(fiscalListener)
        (findViewById<View>(ViewIds.btnLeft) as Button).maxLines =
            1
        (findViewById<View>(ViewIds.btnRight) as Button).maxLines = 1
        // Taken before any refresh changes it, so it is the layout's own colour that later
        // refreshes restore.
        defaultTextColor =
            (findViewById<View>(ViewIds.txtCost) as TextView).textColors.defaultColor
        (findViewById<View>(ViewIds.btnWait))
            .setOnClickListener(waitListener)
        (findViewById<View>(ViewIds.btnAddPoint))
            .setOnClickListener(addPointListener)
        findViewById<Button>(ViewIds.btnPaidWait)
            .setOnClickListener(forceWaitListener)
        // lastTick starts null, so the stale-state check in the ticker does nothing until
        // updateButtons sets it.
        lastTick = null
        soundPlayer = TaxiApplication.getApplication().soundPlayer
        progressDialog = ProgressDialog(this)
        fiscalTaskRunner = TaskDialogController(this, progressDialog)
        // Has to run before refreshTrip, which dereferences movingDialog with !!.
        createMovingDialog()
        gpsMeter = session.gpsMeter
        state = gpsMeter.mode
        val remoteImage = getRemoteImage(gpsMeter.logoName)
        (findViewById<ImageView>(ViewIds.imgLogo))
            .setImageBitmap(remoteImage)
        session.setOverlayLogo(remoteImage)
        if (state == TripTracker.TrackerMode.pause) {
            setWaitLabelVisible(true)
        }
        // statusBar must exist before refreshTrip, which calls its refresh, and before onStart
        // registers the battery receiver.
        statusBar = StatusBar(this)
        findViewById<LinearLayout>(ViewIds.layoutStatusBar)
            .addView(statusBar)
        refreshTrip()
        updateButtons()
        // The ticker starts after the first refresh, and its first run is immediate.
        startTicker()
        // With autoRun the start flow runs as if the right button had been pressed.
        if (autoRun) {
            onClickBtnRight(null)
        }
        setPaymentHandler(NavAppAdapter.createAdapter(this,
            session
        ))
    }

    /**
     * Cancels the ticker so no further checks are posted, dismisses whichever dialogs were built,
     * and cancels a receipt task that is still running.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<LinearLayout>(ViewIds.layoutStatusBar)
            .removeView(statusBar)
        if (ticker != null) {
            ticker!!.cancel()
        }
        if (freeWaitDialog != null) {
            freeWaitDialog!!.dismiss()
        }
        if (movingDialog != null) {
            movingDialog!!.dismiss()
        }
        val fiscalTask = fiscalTaskRunner.task
        if (fiscalTask != null && !fiscalTask.isCancelled) {
            fiscalTask.cancel(true)
        }
    }

    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent): Boolean {
        // Home, Back and Search are consumed so the meter screen cannot be left with those keys.
        return if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
            true
        } else {
            super.onKeyDown(keyCode, keyEvent)
        }
    }

    override fun onResume() {
        super.onResume()
        soundPlayer.setEnabled(false)
    }

    /**
     * The battery receiver is registered on each start and removed in onStop, so registrations
     * stay paired.
     */
    override fun onStart() {
        statusBar.registerBatteryReceiver(this)
        super.onStart()
    }

    override fun onStop() {
        statusBar.unregisterBatteryReceiver(this)
        super.onStop()
    }

    companion object {
        /**
         * Tints the wait button orange while tripStarted is true and clears the tint otherwise. It
         * runs from a posted call, so it reads the flag at that later moment.
         */
        private fun updateWaitButtonColor(activity: frmGPSMeter) {
            if (activity.gpsMeter.tripStarted) {
                val waitButton = activity
                    .findViewById<Button>(
                        ViewIds.btnWait
                    )
                (waitButton.background)
                    .setColorFilter(
                        activity
                            .resources
                            .getColor(
                                R.color.Orange60
                            ), PorterDuff.Mode.SRC_ATOP
                    )
                return
            }
            val waitButton = activity
                .findViewById<Button>(
                    ViewIds.btnWait
                )
            (waitButton.background).clearColorFilter()
        }

        /**
         * Closes the question first, then starts a receipt task that carries the current
         * fiscalFailed value.
         */
        private fun sendFiscalOnConfirm(meter: frmGPSMeter, di: DialogInterface, i: Int) {
            di.dismiss()
            meter.fiscalTaskRunner.startTask(FiscalCheckTask(meter.fiscalFailed), meter.progressDialog)
        }

        private fun dismissAndRate(meter: frmGPSMeter, di: DialogInterface, i: Int) {
            di.dismiss()
            meter.finishTripRating()
        }

        private fun dismissDialog(di: DialogInterface, i: Int) {
            di.dismiss()
        }

        /**
         * Refuses while the trip with the saved UUID is still held by the trip sender or while a
         * payment is under way. Otherwise it logs the order and starts the receipt task, asking
         * first when isFiscalAskRequired is set.
         */
        private fun onFiscalClick(meter: frmGPSMeter, view: View?) {
            if (meter.gpsMeter.tripSender.hasTrip(meter.prefs.tripUuid)) {
                Toast.makeText(meter, "Данные о поездке еще не отправлены!", Toast.LENGTH_SHORT).show()
            } else if (meter.session.isAwaitingPayment()) {
                Toast.makeText(meter, "Идет оплата!", Toast.LENGTH_SHORT)
                    .show()
            } else {
                meter.logger.debug(
                    "fiscal_click, order=" + meter.session.getClientState()
                        .orderRecord
                )
                if (meter.session.isFiscalAskRequired) {
                    AlertDialog.Builder(meter).setTitle("Внимание").setMessage(
                        "Сформировать чек ?"
                    ).setPositiveButton("Ок") { di, i ->
                        meter.fiscalTaskRunner
                            .startTask(FiscalCheckTask(meter.fiscalFailed), meter.progressDialog)
                    }.setNegativeButton(
                        "Отмена"
                    ) { di, i -> di.dismiss() }.show()
                } else {
                    meter.fiscalTaskRunner.startTask(FiscalCheckTask(meter.fiscalFailed), meter.progressDialog)
                }
            }
        }

        /**
         * With no GPS data an error box is shown. At the time limit the reset question is shown,
         * filled with the minutes since the last route point rounded up, so 61 seconds gives 2.
         * Any other message asks to add a point.
         */
        private fun onAddPointClick(meter: frmGPSMeter, view: View) {
            val message = meter.gpsMeter.getGpsMessage()
            if (message == UiMessage.MsgNotGpsData) {
                meter.showInfoDialog("Ошибка", message.message)
                return
            }
            if (message == UiMessage.MsgTimeLimits) {
                AlertDialog.Builder(meter).setTitle("Внимание").setMessage(
                    String.format(
                        message.message!!,
                        Math.ceil(meter.gpsMeter.calcSecondsSinceRoutePoint().toDouble() / 60.0).toInt()
                    )
                ).setPositiveButton(
                    "Ок"
                ) { di, i -> confirmTripReset(meter, di, i) }.setNegativeButton(
                    "Отмена"
                ) { di, i -> dismissResetDialog(di, i) }.show()
            } else {
                AlertDialog.Builder(meter).setTitle("Добавить точку заезда?").setMessage(
                    "Это повлияет на расчет стоймости поездки"
                ).setPositiveButton(
                    "Добавить"
                ) { di, i -> confirmAddPoint(meter, di, i) }.setNegativeButton(
                    "Отмена"
                ) { di, i -> dismissAddPointDialog(di, i) }.show()
            }
        }

        /**
         * waitRequested is true only for this one call, so startOrShowWait sees it here and later
         * starts do not.
         */
        private fun onForceWaitClick(meter: frmGPSMeter, view: View?) {
            meter.waitRequested = true
            meter.onClickBtnRight(null)
            meter.waitRequested = false
        }

        /**
         * Flips tripStarted through changeTripState and repaints the buttons; updateWaitButton
         * then posts the new tint.
         */
        private fun onWaitToggleClick(meter: frmGPSMeter, view: View) {
            meter.gpsMeter.changeTripState(!meter.gpsMeter.tripStarted)
            meter.updateButtons()
        }

        private fun dismissInfoDialog(di: DialogInterface, i: Int) {
            di.dismiss()
        }

        /**
         * Both the reset answer and the add-point answer call restartRoute.
         */
        private fun confirmTripReset(meter: frmGPSMeter, di: DialogInterface, i: Int) {
            meter.gpsMeter.restartRoute()
        }

        private fun dismissResetDialog(di: DialogInterface, i: Int) {
            di.dismiss()
        }

        private fun confirmAddPoint(meter: frmGPSMeter, di: DialogInterface, i: Int) {
            meter.gpsMeter.restartRoute()
        }

        private fun dismissAddPointDialog(di: DialogInterface, i: Int) {
            di.dismiss()
        }

        /**
         * Marks the stop as noticed, which keeps refreshTrip from showing the moving dialog while
         * isNoticed stays true.
         */
        private fun resumeFromWait(meter: frmGPSMeter, di: DialogInterface, i: Int) {
            meter.gpsMeter.setNoticed(true)
            di.dismiss()
        }

        /**
         * Switches the trip state off only if it is started, then repaints the buttons before
         * closing the dialog.
         */
        private fun stopWaitAndRefresh(meter: frmGPSMeter, di: DialogInterface, i: Int) {
            if (meter.gpsMeter.tripStarted) {
                meter.gpsMeter.changeTripState(false)
            }
            meter.updateButtons()
            di.dismiss()
        }

        private fun closeFreeWaitDialog(di: DialogInterface, i: Int) {
            di.dismiss()
        }

        /**
         * Raises autoRun for this one start attempt so startOrShowWait takes its paid-wait branch;
         * autoRun is false after the call.
         */
        private fun startMeterFromFreeWait(meter: frmGPSMeter, di: DialogInterface, i: Int) {
            meter.autoRun = true
            meter.onClickBtnRight(null)
            meter.autoRun = false
            di.dismiss()
        }
    }
}
