/*
 * Turns GPS fixes into taximeter trip state on top of TripTracker. Locations from the GPS provider
 * arrive in onLocationChanged, which refreshes the cached server time and, under the recorder's
 * lock, feeds each fix through addPseudoPoints and recordPoint. Satellite counts come from
 * GnssStatus on API 30 and up, or from GpsStatus below that. Trip control runs through startTrip
 * (a full reset from none, a resume from pause), pauseTrip and finishTrip, which totals waiting,
 * logs the result and queues the trip with TripSender. Each trip event is logged as JSON behind a
 * TRIPTRIPTRIP prefix, most with the cached currentTime, and dispose must be called to undo the
 * listeners and timers the constructor starts.
 */
package app.gps.meter

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.location.GnssStatus
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.widget.Toast
import app.model.CreditCalculator
import app.model.TariffCalculator
import app.model.TripTracker
import app.model.TripTracker.TrackerMode
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.math.BigDecimal
import java.sql.Time
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import lime.taxi.driver.id191.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.gps.data.triplog.CalcTripMInfo
import rhen.taxiandroid.gps.data.triplog.dto.GpsCoord
import rhen.taxiandroid.gps.data.triplog.dto.TripResult
import rhen.taxiandroid.gps.data.triplog.events.OnAddGpsPoint
import rhen.taxiandroid.gps.data.triplog.events.OnFinish
import rhen.taxiandroid.gps.data.triplog.events.OnGpsCoord
import rhen.taxiandroid.gps.data.triplog.events.OnPause
import rhen.taxiandroid.gps.data.triplog.events.OnResult
import rhen.taxiandroid.gps.data.triplog.events.OnResume
import rhen.taxiandroid.gps.data.triplog.events.OnSetTariff
import rhen.taxiandroid.gps.data.triplog.events.OnStart
import rhen.taxiandroid.gps.data.triplog.events.OnWaitModeChange
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.protocol.GPSPointRecord
import rhen.taxiandroid.protocol.PacketAppLogEventRequest
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest
import rhen.taxiandroid.protocol.PacketTerminalStateChanged
import rhen.taxiandroid.protocol.TripMInfo
import rhen.taxiandroid.protocol.tariff.TaxometrTariff
import rhen.taxiandroid.system.AppSettings
import rhen.taxiandroid.system.ServerClock
import rhen.taxiandroid.system.SoundPlayer
import rhen.taxiandroid.system.TaxometrDatabase
import rhen.taxiandroid.system.TripSender

/**
 * The context must be a Session, because prefs, session and the other Session casts throw
 * ClassCastException otherwise. The annotation only silences lint: requestLocationUpdates in init
 * still throws SecurityException without location permission. Without a looper argument it must
 * run on a Looper thread such as the main thread. Properties and init blocks run in declaration
 * order, so locationManager and prefs exist before the init blocks that use them.
 */
class TripMeter @SuppressLint("MissingPermission") constructor(context: Context) : TripTracker(),
    LocationListener, GpsStatus.Listener {

    private var ekipInPlace = false
    /**
     * True from finishTrip until the next startTrip; it makes setUpdating log the full OnResult
     * instead of the COST line.
     */
    private var tripFinished = false
    var logoName: String? = null
    /**
     * Reference point for the distance check in onLocationChanged. It is set by onTripStarted or
     * by the first good fix, and cleared by changeTripState.
     */
    var lastGpsPoint: GPSPointRecord? = null
    /**
     * Location time in ms of the first fix found more than 0.2 km from lastGpsPoint; 0 means no
     * such run is being timed.
     */
    private var waitStartTime: Long = 0
    /**
     * Set in onLocationChanged once fixes have stayed over 0.2 km from lastGpsPoint for more than
     * 15 s; only changeTripState clears it.
     */
    var stopped = false
    /**
     * While true, onLocationChanged skips the distance check; changeTripState clears it.
     */
    private var noticed = false

    /**
     * Volatile makes a set on one thread visible to dispose on another; the check and set in
     * dispose are still two separate steps.
     */
    @Volatile
    private var disposed = false
    var waitDialogShown = false
    /**
     * Order idx the expired-wait dialog was last raised for, so onTickFinished raises it only once
     * per order.
     */
    private var waitDialogOrderIdx = 0

    val appContext: Context = context
    private val updateIntervalMs = 1000
    /**
     * Server-clock ms of the last refresh counted by setUpdating, unlike lastSendTime and
     * lastWaitReset below, which use the device clock.
     */
    private var lastUpdateTime: Long = ServerClock.getNow().time
    private val log: Logger = LoggerFactory.getLogger(TripMeter::class.java)
    private val jsonMapper = ObjectMapper()
    private var lastSendTime: Long = System.currentTimeMillis()
    private var lastWaitReset: Long = System.currentTimeMillis()

    // Shows the text of a message as a toast on the main thread
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        // message.obj must be a String, or the cast throws on the main thread; arg1 is not read.
        override fun handleMessage(message: Message) {
            Toast.makeText(appContext, message.obj as String, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Lazy, so the GnssStatus.Callback subclass is only created on the API 30+ paths that register
     * and unregister it.
     */
    private val gnssCallback: GnssCallback by lazy { GnssCallback() }

    init {
        debug = false
    }

    val prefs: AppSettings = (appContext as Session).prefs
    /**
     * Cached server time behind currentTime. It changes only in prepareTimeUpdate, so reads
     * between two such calls return the same instant.
     */
    private var currentTimeValue: Date? = ServerClock.getNow()
    private val locationManager: LocationManager =
        appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    init {
        // A minimum time of 0 ms and a minimum distance of 0 m ask for every fix the GPS provider
        // delivers.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this)
        // dispose repeats this same version branch, so the object that was registered is the one
        // that gets removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            locationManager.registerGnssStatusCallback(gnssCallback, Handler(Looper.getMainLooper()))
        } else {
            @Suppress("DEPRECATION")
            locationManager.addGpsStatusListener(this)
        }
    }

    val tripSender = TripSender(appContext)
    private val taxometrDatabase = TaxometrDatabase(appContext)
    /**
     * Created here so that finishTrip's non-null cancel holds even if startTrip never armed a
     * timer; startTrip replaces it on each timed start.
     */
    private var tripTimer: Timer? = null
    private var refreshTimer: Timer? = null

    init {
        oldTS = currentTime
        tripTimer = Timer()
        val timer = Timer()
        refreshTimer = timer
        // Runs onTripActiveCheck every 1000 ms on the Timer's own thread, the first time with no
        // delay, until dispose cancels it.
        timer.schedule(object : TimerTask() {
            override fun run() {
                onTripActiveCheck()
            }
        }, 0L, 1000L)
        jsonMapper.registerModule(KotlinModule())
    }

    /**
     * When true, mock fixes are dropped in onLocationChanged; when false, they are kept with
     * satelliteCount forced to 3.
     */
    private val checkFakeGps: Boolean = appContext.resources.getBoolean(R.bool.checkfakegps)

    /**
     * Fills the cache on first use; the non-null assertion relies on prepareTimeUpdate leaving a
     * value.
     */
    override val currentTime: Date
        get() {
            if (currentTimeValue == null) {
                prepareTimeUpdate()
            }
            return currentTimeValue!!
        }

    /**
     * The new tariff is stored first. A null value is therefore kept, even though value!! then
     * throws inside the try and no OnSetTariff line is written.
     */
    override var tariff: TaxometrTariff?
        get() = super.tariff
        set(value) {
            super.tariff = value
            try {
                val time = currentTime.time
                log.info(
                    "TRIPTRIPTRIP " + jsonMapper.writeValueAsString(
                        OnSetTariff(
                            time,
                            value!!
                        )
                    )
                )
            } catch (e1: Exception) {
            }
        }

    val isEkipInPlace: Boolean
        get() = ekipInPlace

    val isNoticed: Boolean
        get() = noticed

    val session: Session
        get() = appContext as Session

    /**
     * Device-clock ms since resetWaitTimer; onTimeChanged uses it to space out saves.
     */
    val timeSinceWaitReset: Long
        get() = System.currentTimeMillis() - lastWaitReset

    val timeSinceSend: Long
        get() = System.currentTimeMillis() - lastSendTime

    /**
     * False without a tariff; otherwise it is the tariff's notCalcWithOutGps flag.
     */
    override val isStopped: Boolean
        get() {
            val tariff = tariff ?: return false
            return tariff.notCalcWithOutGps
        }

    /**
     * Builds a dialog that back presses and outside touches cannot dismiss, so one of its two
     * buttons must be pressed. Отмена calls onWaitCancelClicked and Перейти calls
     * onWaitTaximeterClicked.
     */
    fun createWaitExpiredDialog(activity: Activity): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(
            "Бесплатное время ожидания вышло. Перейти в таксометр для запуска в режиме платного ожидания?"
        )
            .setCancelable(false)
            .setPositiveButton("Отмена") { di, _ -> onWaitCancelClicked(di) }
            .setNegativeButton("Перейти") { di, _ -> onWaitTaximeterClicked(di) }
        return builder.create()
    }

    /**
     * Acts on session.gpsMeter rather than on this instance, the same as onWaitTaximeterClicked.
     */
    private fun onWaitCancelClicked(dialog: DialogInterface) {
        dialog.dismiss()
        session.gpsMeter.waitDialogShown = false
    }

    /**
     * Tariff, trip number and logo are copied from the current order onto session.gpsMeter before
     * resetTrip runs; then the screen is opened and the dialog closed.
     */
    private fun onWaitTaximeterClicked(dialog: DialogInterface) {
        val order = session.clientState.orderRecord
        session.gpsMeter.tariff = order.tariff
        session.gpsMeter.tripNumber = order.idx
        session.gpsMeter.logoName = order.nameLogo
        session.gpsMeter.resetTrip()
        session.openScreen(-2, 0)
        dialog.dismiss()
        session.gpsMeter.waitDialogShown = false
    }

    fun setNoticed(noticed: Boolean) {
        this.noticed = noticed
    }

    fun setSatelliteCountPlaceholder(satelliteCount: Boolean) {
    }

    /**
     * Saves at most once per 5000 ms of device time. The save runs on a new thread so the caller
     * is not blocked, and the timer is reset as soon as that thread starts, not when the save
     * ends. For example, calls at 0 s, 3 s and 6 s after a reset save only at 6 s.
     */
    override fun onTimeChanged() {
        if (timeSinceWaitReset > 5000L) {
            Thread { taxometrDatabase.saveTaxometr(this) }.start()
            resetWaitTimer()
        }
    }

    override fun saveRawFix(speed: Float, latitude: Double, longitude: Double, time: Long, accuracy: Int) {
        if (mode == TrackerMode.none) return
    }

    fun resetWaitTimer() {
        lastWaitReset = System.currentTimeMillis()
    }

    fun markSendTime() {
        lastSendTime = System.currentTimeMillis()
    }

    /**
     * getDistanceToOrder returns 0 when the order has 0.0 coordinates, so any known position
     * counts as in place for such an order.
     */
    fun updateEkipInPlace() {
        // A limDistEnableTax of 0 always counts as in place. Otherwise a known position within
        // that many metres of the order is needed, e.g. 120 m against a limit of 150.
        ekipInPlace = prefs.limDistEnableTax == 0 || !isPrevPositionEmpty && getDistanceToOrder() <= prefs.limDistEnableTax
    }

    /**
     * Returns metres from the previous fix to the order: for example, 0.12 km from Geo.distanceKm
     * gives 120.0. It returns 0.0 when there is no previous position or either order coordinate is
     * 0.0. When called from updateEkipInPlace, the logged isEkipInPlace is the value from before
     * that update.
     */
    fun getDistanceToOrder(): Double {
        val order = session.clientState.orderRecord
        var res = 0.0

        if (!isPrevPositionEmpty && order.latitude != 0.0 && order.longitude != 0.0) {
            val distKmGPS = TripTracker.Geo.distanceKm(
                prevLatitude, prevLongitude, order.latitude, order.longitude
            )
            res = 1000 * distKmGPS // Convert to meters
        }

        log.info(
            " gertDistToOrder: res=" + res
                + ", prefs.getLimDistEnableTax()=" + prefs.limDistEnableTax
                + ", time=" + getWaitEndTime()
                + ", isEkipInPlace=" + ekipInPlace
        )

        return res
    }

    /**
     * Needs finishTime, so it runs after finishTrip sets it; a null finishTime throws inside the
     * try and is only logged. The tariff comes from the recorder, not the tariff property, and a
     * missing start time falls back to the cached current time. lastCompletedOrderIdx is saved
     * only after addTrip returns.
     */
    fun sendTripInfo() {
        try {
            val tariff = recorder.getTariff()
            if (tariff == null) {
                logWarning("sendTripInfoToServer: tariff is null")
                return
            }

            val dateStart = timeStart ?: currentTime
            val dateFinish = finishTime!!

            val info = buildTripInfo(tariff, dateStart, dateFinish, prefs.tripUuid)
            tripSender.addTrip(info)
            prefs.lastCompletedOrderIdx = info.orderId
        } catch (e: Exception) {
            log.error(e.toString())
        }
    }

    /**
     * Returns the free waiting left, in ms, as a Time value: finishOrderTime plus the waiting
     * minutes, minus server now. With waiting 5 and now 7 minutes past finishOrderTime, 300000 −
     * 420000 gives −120000. Any negative value means the free wait has run out, which is what
     * onTickFinished tests.
     */
    fun getWaitEndTime(): Time {
        val order = session.clientState.orderRecord

        val waitEndTime = Time(0)
        waitEndTime.time = (order.finishOrderTime.time + order.waiting * 60 * 1000) - ServerClock.getNow().time

        return waitEndTime
    }

    /**
     * Restores a running trip from the database, but only in the taxometer-start substate while
     * mode is none. It does not go through startTrip, so no sound, start event, terminal-state
     * timer or electronic trip start happens. It only fills timeStart when empty, resets oldTS and
     * sets mode active.
     */
    fun loadSavedTrip() {
        if (session.clientState.subState == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_START && mode == TrackerMode.none) {
            log.info("getTaxometrSum.")
            taxometrDatabase.loadTaxometr(this)
            try {
                log.info(
                    "LOGPREF_LOADTRIP " + currentTime
                        + " TimeStart: " + timeStart + ";TimeFinish: " + finishTime + ";OrderId: " + tripNumber
                        + ";ActiveTariff: " + tarificator + ";MoveSum: " + moveSum + ";StandSum: " + standSum
                        + ";AllDistSum: " + totalDistance + ";AllTimeTrip: " + standBase + ";TimeMove: " + moveSum
                        + ";WaitPeriod: " + waitTime
                )
            } catch (e: Exception) {
                log.error(e.toString())
            }
            if (timeStart == null) {
                timeStart = currentTime
            }
            oldTS = currentTime
            mode = TrackerMode.active
        }
    }

    /**
     * Copies each TripMInfo into a CalcTripMInfo, keeping only the tarificator's idx. It prices
     * the recorded GPS points with the tariff's gpsTariffGrid (zero without a tariff) and wraps
     * the totals in an OnResult stamped with the cached time.
     */
    private fun buildTripResult(): OnResult {
        val list = ArrayList<CalcTripMInfo>()
        val size = recorder.getTripMList().size
        for (i in 0 until size) {
            val info: TripMInfo = recorder.getTripMList().elementAt(i)
            list.add(
                CalcTripMInfo(
                    info.orderId, info.cost, info.dist, info.distKoef, info.allDist, info.allDistKoef,
                    info.idlePeriodMS, info.timeTrip, info.tarificator.idx, info.startTime, info.endTime,
                    info.freeStand, info.idTariffCond, info.groupcost, info.routenum, info.timemove,
                    info.waitPeriodMS
                )
            )
        }
        val tariff = recorder.getTariff()
        var summByGpsTariffGrid = BigDecimal.ZERO
        if (tariff != null) {
            summByGpsTariffGrid = TariffCalculator.totalCost(tariff.gpsTariffGrid, recorder.getGpsPoints())
        }
        val time = currentTime.time
        val result = TripResult(
            recorder.getTotalDist(), recorder.getTotalDistKoef(), recorder.getTotalIdleTime(), calcSecondsSinceRoutePoint(),
            waitCharge, calcTotalSum(), moveSum, list, summByGpsTariffGrid, recorder.getTotalWaitTime()
        )
        return OnResult(time, result)
    }

    /**
     * The coordinate is included only when lastPoint exists, with fixQuality in its accuracy
     * field. A null tariff makes tariff!! throw, so the error is logged and no OnStart line is
     * written.
     */
    private fun notifyTripStart() {
        var coord: GpsCoord? = null
        try {
            if (lastPoint != null) {
                coord = GpsCoord(
                    lastPoint!!.latitude, lastPoint!!.longitude, lastPoint!!.speed, lastPoint!!.gpsTime,
                    fixQuality.toFloat(), satelliteCount
                )
            }
            val time = currentTime.time
            val startTariff = tariff!!
            log.info(
                "TRIPTRIPTRIP " + jsonMapper.writeValueAsString(
                    OnStart(time, coord, startTariff, BigDecimal.ZERO, tripStarted)
                )
            )
        } catch (e: Exception) {
            log.error(e.toString())
        }
    }

    /**
     * The mode changes before logging, and the app log is sent even when JSON writing fails.
     */
    fun pauseTrip() {
        mode = TrackerMode.pause
        try {
            log.info("TRIPTRIPTRIP " + jsonMapper.writeValueAsString(OnPause(currentTime.time)))
        } catch (e: JsonProcessingException) {
            log.error(e.toString())
        }
        session.sendAppLog(
            PacketAppLogEventRequest(
                tripNumber,
                currentTime.time,
                PacketAppLogEventRequest.TYPE_PAUSE,
                "Нажата кнопка «Пауза»"
            )
        )
    }

    fun showClientLeavingWarning() {
        // arg1 is set here, but the handler only shows obj.
        val msg = Message()
        msg.arg1 = 2
        msg.obj = "Клиент не выходит, Вы можете снять заказ по вине клиента"
        handler.sendMessage(msg)
    }

    override fun prepareTimeUpdate() {
        currentTimeValue = ServerClock.getNow()
    }

    /**
     * True only in the taxometer-stop substate of the client state.
     */
    override fun isMovementState(): Boolean {
        return session.clientState.subState == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP
    }

    override fun onTripStarted(startPoint: GPSPointRecord?) {
        lastGpsPoint = startPoint
    }

    /**
     * The new route number and the point it starts from, for the «Заезд» app log.
     */
    private val routeDescription: String
        get() = "маршрут $routeNum: ${lastRoutePoint?.latitude}, ${lastRoutePoint?.longitude}"

    /**
     * super.restartRoute runs first, so lastRoutePoint already holds the new route's point. If it
     * is null, a toast reports the error and neither log is written.
     */
    public override fun restartRoute() {
        super.restartRoute()
        val p = lastRoutePoint
        if (p == null) {
            val msg = Message()
            msg.obj = "Ошибка добавления точки заезда"
            handler.sendMessage(msg)
        } else {
            try {
                log.info("TRIPTRIPTRIP " + jsonMapper.writeValueAsString(OnAddGpsPoint(currentTime.time, p)))
            } catch (e: Exception) {
            }
            session.sendAppLog(
                PacketAppLogEventRequest(
                    tripNumber,
                    currentTime.time,
                    PacketAppLogEventRequest.TYPE_ADD_TRIP_GPS_POINT,
                    "Нажата кнопка «Заезд», $routeDescription"
                )
            )
        }
    }

    override fun onTickFinished() {
        // At the address with the meter idle, the expired-wait dialog is raised once per order
        // when the free waiting is over.
        val cs = session.clientState
        // The checks short-circuit, so getWaitEndTime is only computed once the order, in-place,
        // idle and new-order conditions all hold.
        if (cs.state == PacketClientStateChangedRequest.CLIENT_STATE_ORDER && cs.subState == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_INPLACE && mode == TrackerMode.none && cs.orderRecord.idx != waitDialogOrderIdx && getWaitEndTime().time < 0) {
            waitDialogOrderIdx = cs.orderRecord.idx
            waitDialogShown = true
        }
        try {
            // A value of 0 for intervalSendGPS turns periodic point sending off. Otherwise the
            // point is sent at most once per that many milliseconds since the last send.
            if (timeSinceSend > prefs.intervalSendGPS && prefs.intervalSendGPS != 0 && tripStartPoint != null) {
                // The finally block clears tripStartPoint and restarts the interval even when
                // sending throws, so a failed point is not retried. With intervalSendGPS 30000, a
                // point held 31 s after the last send goes out on this tick.
                try {
                    session.sendGpsPoint(tripStartPoint!!)
                } finally {
                    tripStartPoint = null
                    markSendTime()
                }
            }
        } catch (ex: Exception) {
            log.error("GPSMeter error in send GPS: $ex")
        }
    }

    /**
     * Order matters here. Waiting totals are computed before the finish time is fixed, and
     * tripFinished is set before setUpdating(true) so that call logs the full OnResult.
     * sendTripInfo runs after finishTime is set, and tripTimer is cancelled so a pending
     * terminal-state task does not fire after the trip.
     */
    override fun finishTrip(dateFinish: Date) {
        taxometrDatabase.clearTaxometrs()
        // With no previous position and moveDistance below 0.1, the trip is treated as standing:
        // deltas are zeroed and standSum takes standBase. waitCharge then grows by whatever
        // updateFreeStandTime added to freeStandTime; for example, going from 60000 to 90000 adds
        // 30000.
        if (isPrevPositionEmpty && moveDistance < 0.1f) {
            timeDelta = 0L
            standTimeDelta = 0L
            standSum = standBase
            val prevStandTime = freeStandTime
            // The whole trip counts as free stand time only when speed is below minSpeed and the
            // stand time is under maxFreeStandTime seconds, scaled to ms.
            if (speed < minSpeed && freeStandTime < tarificator.maxFreeStandTime * 1000) {
                updateFreeStandTime(standBase)
            }
            waitCharge = waitCharge + (freeStandTime - prevStandTime)
        }
        calcTotalWait()
        finishTime = dateFinish
        recorder.fixEndTime(dateFinish)
        mode = TrackerMode.none
        try {
            log.info("TRIPTRIPTRIP " + jsonMapper.writeValueAsString(OnFinish(currentTime.time)))
        } catch (e: JsonProcessingException) {
            log.error(e.toString())
        }
        tripFinished = true
        setUpdating(true)
        session.onTaxometerStopped()
        sendTripInfo()
        tripTimer!!.cancel()
        session.electronicTrip().updateCost(recorder.calcAllCost(true).toDouble())
    }

    /**
     * From active it returns early, though by then the database is cleared and routeChanged is
     * consumed. From none it plays the welcome sound, starts the taxometer with the route flag
     * read before its reset, logs OnStart and zeroes the counters under lock. From pause it only
     * logs the resume. Both of those paths then set mode active and arm the terminal-state timer.
     */
    override fun startTrip(dateStart: Date) {
        tripFinished = false
        prepareTimeUpdate()
        oldTS = currentTime
        taxometrDatabase.clearTaxometrs()
        val startRouteChanged = routeChanged
        routeChanged = false
        if (mode == TrackerMode.active) return
        if (mode == TrackerMode.none) {
            synchronized(lock) {
                val soundPlayer: SoundPlayer = TaxiApplication.getApplication().soundPlayer
                val welcome: String? = tariff?.taxometrSounds?.welcome
                soundPlayer.playSoundName(welcome)

                (appContext as Session).startTaxometer(startRouteChanged)

                waitCharge = 0L
                changeTripState(isWaitMode)
                waitStart = if (tripStarted) currentTime else null

                // OnStart is written before the counters below are reset, with a start sum of
                // zero.
                notifyTripStart()

                recorder.getGpsPoints().pointList.clear()

                calcTotalWait()

                standSum = 0L
                updateFreeStandTime(0L)
                waitCharge = 0L
                standBase = 0L
                timeDelta = 0L
                standTimeDelta = 0L
                routeNum = -1
                timeDelta = 0L

                timeStart = dateStart

                moveDistance = 0.0
                totalDistance = 0.0

                resetPrevPosition()

                recorder.reset()

                // minSpeed is taken from the tarificator once per start; finishTrip compares speed
                // against it.
                minSpeed = tarificator.minSpeed.toDouble()
            }
        }

        if (mode == TrackerMode.pause) {
            try {
                log.info(
                    "TRIPTRIPTRIP " + jsonMapper.writeValueAsString(
                        OnResume(
                            currentTime.time
                        )
                    )
                )
            } catch (e: JsonProcessingException) {
                log.error(e.toString())
            }
            session.sendAppLog(
                PacketAppLogEventRequest(
                    tripNumber,
                    currentTime.time,
                    PacketAppLogEventRequest.TYPE_RESUME,
                    "Нажата кнопка «Продолжить»"
                )
            )
        }
        this.mode = TrackerMode.active

        onTripActiveCheck()

        // A negative taxometerRemoveAfterNSec skips the timer. Otherwise terminal state 10 is sent
        // taxometerRemoveAfterNSec seconds after start, and the task cancels its own timer, so the
        // ten-hour period never repeats.
        if (this.prefs.taxometerRemoveAfterNSec >= 0) {
            // Any earlier pending task is cancelled before a new timer replaces it. For example,
            // taxometerRemoveAfterNSec 300 gives a first run after 300000 ms.
            tripTimer?.cancel()
            tripTimer = Timer()
            tripTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    (appContext as Session).sendTerminalState(PacketTerminalStateChanged.STATE_TAXOMETERSTARTEDNMIN)
                    tripTimer!!.cancel()
                }
            }, (prefs.taxometerRemoveAfterNSec * 1000).toLong(), 10 * 3600000.toLong())
        }
        session.electronicTrip().start()

        // Without an order the electronic trip is stopped right away
        if (this.tripNumber == -1) {
            session.electronicTrip().stop()
        }
    }

    override fun onProviderDisabled(provider: String) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

    /**
     * Legacy path for API levels below 30. checkSignal runs after every event, including start,
     * stop and first fix, not only after satellite status.
     */
    override fun onGpsStatusChanged(event: Int) {
        when (event) {
            GpsStatus.GPS_EVENT_STARTED -> log.info("Started GPS")

            GpsStatus.GPS_EVENT_STOPPED -> log.info("Sopped GPS")

            GpsStatus.GPS_EVENT_FIRST_FIX -> log.info("FirstFix GPS")

            // Counts only satellites used in the fix; a null status leaves the count at 0.
            GpsStatus.GPS_EVENT_SATELLITE_STATUS -> {
                var count = 0

                @Suppress("DEPRECATION")
                val gpsStatus = locationManager.getGpsStatus(null)
                if (gpsStatus != null) {
                    @Suppress("DEPRECATION")
                    for (gpsSatellite in gpsStatus.satellites) {
                        @Suppress("DEPRECATION")
                        if (gpsSatellite.usedInFix()) {
                            count++
                        }
                    }
                }

                satelliteCount = count
            }
        }
        checkSignal()
    }

    /**
     * After the base class switches state, the stop-detection fields are cleared so that a new run
     * starts without a reference point.
     */
    override fun changeTripState(toActive: Boolean) {
        super.changeTripState(toActive)
        stopped = false
        noticed = false
        waitStartTime = 0
        lastGpsPoint = null
    }

    override fun notifyWaitModeEnd() {
    }

    override fun onStandTimeUpdated() {
    }

    /**
     * Serialization errors are ignored, so a failed write leaves no log line.
     */
    override fun notifyTripState(toActive: Boolean) {
        val change = OnWaitModeChange(
            currentTime.time,
            toActive
        )
        try {
            log.info("TRIPTRIPTRIP " + jsonMapper.writeValueAsString(change))
        } catch (e: Exception) {
        }
    }

    /**
     * Needs both a fixQuality of at most 50 and 3 or more satellites. For example, 30 with 4
     * satellites passes, but 60 with 8 does not; any exception counts as a bad signal.
     */
    override fun hasGoodSignal(): Boolean {
        return try {
            fixQuality <= 50 && satelliteCount >= 3
        } catch (e: Exception) {
            log.error("IsPositionValid: ", e)
            false
        }
    }

    override fun onLocationChanged(location: Location) {
        val mock: Boolean
        // Below API 18 there is no per-fix flag, so the global ALLOW_MOCK_LOCATION setting
        // decides: any value other than "0", null included, marks the fix as mock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mock = location.isFromMockProvider
        } else {
            mock = Settings.Secure.getString(
                appContext.contentResolver,
                Settings.Secure.ALLOW_MOCK_LOCATION
            ) != "0"
        }
        if (mock) {
            if (checkFakeGps) {
                return
            } else {
                // Forcing 3 satellites meets the satellite half of hasGoodSignal for accepted mock
                // fixes.
                satelliteCount = 3
            }
        }

        // The recorder's lock is held for the whole fix, so pseudo points, recording and the stop
        // check see one consistent state. prepareTimeUpdate gives all of them a single timestamp.
        synchronized(recorder.getLock()) {
            prepareTimeUpdate()
            val nowTimestamp = currentTime.time

            try {
                val coord = GpsCoord(
                    location.latitude, location.longitude, location.speed, location.time,
                    location.accuracy, satelliteCount,
                )
                val fix = OnGpsCoord(
                    currentTime.time,
                    coord
                )

                log.info("TRIPTRIPTRIP " + jsonMapper.writeValueAsString(fix))
            } catch (e: Exception) {
                log.error(e.toString())
            }

            addPseudoPoints(
                location.speed, location.latitude, location.longitude, location.time, location
                    .accuracy.toInt(), nowTimestamp
            )

            // processFix, run by addPseudoPoints, is expected to have set lastFixTime; the
            // non-null assertion throws if it has not.
            val fixTime = lastFixTime!!.time

            recordPoint(fixTime, location.time, location.latitude, location.longitude, this.speed)
            prefs.updateThemeByGps(lastPoint) // the auto theme follows the sun at each point

            if (this.hasGoodSignal()) {
                // Held for onTickFinished, which sends it and then clears it.
                this.tripStartPoint = this.lastPoint

                // Stop check example: with lastGpsPoint at A, a fix 0.25 km away at location time
                // T sets waitStartTime to T. If a later fix is still over 0.2 km away and
                // lastFixTime is more than 15000 ms past T, stopped becomes true. A fix within 0.2
                // km resets the timing, lastGpsPoint itself never moves, and the first good fix
                // only sets the reference point.
                if (this.tripStarted && !isNoticed) {
                    var d = 0.0
                    if (this.lastGpsPoint == null) {
                        this.lastGpsPoint = this.tripStartPoint
                    } else {
                        d = TripTracker.Geo.distanceKm(
                            this.lastGpsPoint!!.latitude,
                            this.lastGpsPoint!!.longitude,
                            location.latitude,
                            location.longitude
                        )

                        if (d > 0.2 /* KM */) {
                            if (this.waitStartTime == 0L) {
                                this.waitStartTime = location.time
                            }
                        } else {
                            this.waitStartTime = 0
                        }

                        if (this.waitStartTime != 0L) {
                            val waitTime = lastFixTime!!.time

                            if (waitTime - this.waitStartTime > 1000 * 15) {
                                this.stopped = true
                            }
                        }
                    }
                }
            }
        }
    }

    override fun logWarning(message: String) {
        log.info(message)
    }

    override fun logDebug(message: String) {
        // Debug messages are dropped while no trip is running.
        if (mode == TrackerMode.none) return
        log.info("INFO $message")
    }

    /**
     * lastUpdateTime moves on when more than 1000 ms of server time has passed or refresh is set;
     * the log line is written on every call either way.
     */
    override fun setUpdating(refresh: Boolean) {
        if ((currentTime.time - lastUpdateTime > updateIntervalMs) || refresh) {
            lastUpdateTime = currentTime.time
        }
        try {
            if (tripFinished) {
                val result = buildTripResult()
                log.info("TRIPTRIPTRIP " + jsonMapper.writeValueAsString(result))
            } else {
                log.info(
                    currentTime.time.toString() + "  COST ;" + recorder.getTotalDist() + ";" + recorder.getTotalDistKoef() + ";" + recorder.getTotalIdleTime() + ";" + recorder.getTotalIdleTime() + ";" + calcSecondsSinceRoutePoint() + ";" + this.waitCharge + ";" + calcTotalSum() + ";" + this.moveSum + ";" + recorder.getTotalWaitTime()
                )
            }
        } catch (e: Exception) {
            log.error(e.toString())
        }
    }

    override fun logInfo(message: String) {
        log.info("INFO $message")
    }

    /**
     * The order's credit limits are applied with the tariff's baseRound as the minimum, or
     * BigDecimal.ONE when the recorder has no tariff.
     */
    override fun applyWaitDiscount(cost: BigDecimal): BigDecimal {
        val order = session.clientState.orderRecord
        var orderMinimalTariff = BigDecimal.ONE
        if (recorder.getTariff() != null) {
            val tariff = recorder.getTariff()
            orderMinimalTariff = tariff!!.baseRound
        }

        return CreditCalculator().applyCredit(cost, order.maxcredit, order.maxcredit_percent, orderMinimalTariff)
    }

    fun dispose() {
        locationManager.removeUpdates(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            locationManager.unregisterGnssStatusCallback(gnssCallback)
        } else {
            @Suppress("DEPRECATION")
            locationManager.removeGpsStatusListener(this)
        }
        // Location and status updates are removed before the disposed check, so a repeated
        // dispose still unregisters the listeners. Timers and the sender are stopped only once.
        if (disposed) return
        disposed = true
        // refreshTimer is also set to null after cancelling, while tripTimer is cancelled but
        // kept.
        if (refreshTimer != null) refreshTimer!!.cancel()
        refreshTimer = null
        if (tripTimer != null) tripTimer!!.cancel()
        tripSender.stopTimer()
    }

    /**
     * Its methods run on the main looper, as given when init registers it, and they log the same
     * texts as the legacy listener.
     */
    inner class GnssCallback : GnssStatus.Callback() {
        override fun onFirstFix(ttffMillis: Int) {
            super.onFirstFix(ttffMillis)
            log.info("FirstFix GPS")
        }

        override fun onSatelliteStatusChanged(status: GnssStatus) {
            super.onSatelliteStatusChanged(status)
            // Only satellites used in the fix are counted, as in onGpsStatusChanged.
            satelliteCount = (0 until status.satelliteCount).count { status.usedInFix(it) }
            checkSignal()
        }

        override fun onStarted() {
            super.onStarted()
            log.info("Started GPS")
        }

        override fun onStopped() {
            super.onStopped()
            log.info("Sopped GPS")
        }
    }
}
