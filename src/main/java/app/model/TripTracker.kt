/*
 * Turns a stream of GPS fixes and periodic clock ticks into the distance, moving time, standing
 * time and free-standing allowance of a metered trip, and passes those figures to a
 * TripCostCalculator that prices them. Fixes enter through addPseudoPoints, which may add
 * interpolated points across long steps and sends each one through processFix. Ticks enter through
 * onTripActiveCheck, which advances standBase and the stand counters between fixes. Both paths
 * share the previous-position fields, the stand and wait counters and freeStandTime, and most
 * passes end in logRouteState. Subclasses supply the clock, the signal and stop checks, logging
 * and UI callbacks, and must set oldTS before the first active tick.
 */
package app.model

import java.math.BigDecimal
import java.util.ArrayList
import java.util.Date
import java.util.Vector
import rhen.taxiandroid.protocol.GPSPointRecord
import rhen.taxiandroid.protocol.RoutePartGpsData
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.protocol.TripGpsPoint
import rhen.taxiandroid.protocol.TripInfo
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

abstract class TripTracker {

    /**
     * Step in kilometres used twice: as the allowed jump per second of elapsed time in processFix
     * (0.1 km/s, or 360 km/h), and as the spacing of interpolated points in addPseudoPoints.
     */
    private val pointStep: Float = 0.1F
    /**
     * Milliseconds between fixes above which processFix replaces the reported speed with the speed
     * averaged over the step.
     */
    val gapLimit: Long = 30000
    /**
     * Monitor held by processFix while it updates speed, motion and the distance and stand totals;
     * onTripActiveCheck locks on the instance instead.
     */
    protected val lock = Any()
    var totalDistance: Double = 0.0
    var freeStandTime: Long = 0
        private set
    var waitCharge: Long = 0
    var waitTime: Long = 0
    var waitStart: Date? = null
    /**
     * Set when tripStarted turns false, so that the next good fix only becomes the reference
     * position and adds no distance.
     */
    private var resetPending = false
    /**
     * While true, processFix records the fix time and returns, and onTripActiveCheck counts
     * waitTime instead of stand time.
     */
    var tripStarted = false
        protected set(value) {
            // при выходе из режима ожидания следующая точка становится новой опорной
            if (field && !value) {
                resetPrevPosition()
                resetPending = true
            }
            field = value
        }
    var isWaitMode = false
    protected var tripStartPoint: GPSPointRecord? = null
    var lastPoint: GPSPointRecord? = null
        private set
    var currentPoint: GPSPointRecord? = null
        private set
    var lastRoutePoint: GPSPointRecord? = null
        private set
    var tripNumber = 0
    var priceFixed = false
    protected var prevLatitude: Double = 0.0
        private set
    protected var prevLongitude: Double = 0.0
        private set
    protected var prevTime: Long = 0
        private set
    /**
     * Timestamp of the previous active tick; it must be assigned before onTripActiveCheck runs in
     * active mode, or reading it throws.
     */
    protected lateinit var oldTS: Date
    protected var lastFixTime: Date? = null
        private set
    /**
     * Stand time gathered by ticks since the last fix; processFix folds it into standSum and then
     * zeroes it.
     */
    protected var standTimeDelta: Long = 0
    protected var timeDelta: Long = 0
    var satelliteCount: Int = 0
    var fixQuality: Int = 0
        protected set
    /**
     * Milliseconds of active time summed from tick deltas; used as the stand figure while no
     * previous position exists.
     */
    var standBase: Long = 0
    var routeChanged = false
    var moveDistance: Double = 0.0
    var standSum: Long = 0
    var moveSum: Long = 0
    protected var speed: Float = 0.0f
    var timeStart: Date? = null
    var finishTime: Date? = null
    /**
     * Speeds in km/h: at or above minSpeed a fix counts as moving, and above maxSpeed it is booked
     * as standing time rather than distance.
     */
    protected var minSpeed = 18.0
    var maxSpeed = 200.0
        private set

    @Volatile
    var mode = TrackerMode.none
    @Volatile
    protected var motion = MotionState.Standing
    @Volatile
    var signal = SignalState.BadSignal

    var debug = true
        protected set
    var routeNum: Int = -1
    /**
     * Built while this class initialises, so it receives the tracker before any subclass property
     * has been set.
     */
    var recorder: TripCostCalculator = TripCostCalculator(this)
        private set
    /**
     * Seconds since the last route point after which getGpsMessage reports a time limit.
     */
    private val maxWaitSec: Int = 300

    enum class MotionState { Moving, Standing }
    enum class MoveState { Moving, Standing, None }
    enum class TrackerMode { active, pause, none }
    enum class SignalState { BadSignal, GoodSignal }

    /**
     * Returns 0 while no previous fix is stored (prevTime is 0), so the first fix after a reset
     * adds no distance; otherwise gives the great-circle distance in km.
     */
    private fun calcDistance(latitude: Double, longitude: Double, deviceTime: Long): Double {
        val lat = prevLatitude
        val lon = prevLongitude

        return if (prevTime == 0L) {
            0.0
        } else {
            Geo.distanceKm(lat, lon, latitude, longitude)
        }
    }

    /**
     * Straight-line distance in raw degree units, with no projection; equal points and a NaN
     * result both give 0.
     */
    protected fun planarDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        if (lat1 == lat2 && lon1 == lon2) {
            return 0.0
        }

        var dist = Math.sqrt((lat2 - lat1) * (lat2 - lat1) + (lon2 - lon1) * (lon2 - lon1))
        if (dist.isNaN()) {
            dist = 0.0
        }
        return dist
    }

    protected abstract fun notifyWaitModeEnd()

    protected abstract fun onTimeChanged()

    protected abstract fun prepareTimeUpdate()

    protected open fun restartRoute() {
        beginNewRoute()
    }

    protected abstract fun onStandTimeUpdated()

    protected abstract fun onTickFinished()

    /**
     * Stand time not covered by the free allowance: for example standSum 200000, standTimeDelta
     * 10000 and waitCharge 120000 give 90000 ms.
     */
    fun calcTotalWait(): Long {
            return standSum + standTimeDelta - waitCharge
    }

    /**
     * Both costs multiply a distance in km by the ratio of the tarificator that is active at the
     * time of the call.
     */
    fun calcMoveCost(): Double {
        return moveDistance * tarificator.ratio.toDouble()
    }

    fun calcTotalDistanceCost(): Double {
        return totalDistance * tarificator.ratio.toDouble()
    }

    /**
     * Pushes the running totals to the recorder, but only in active mode; an exception from the
     * recorder is printed and the rest still runs.
     */
    protected fun logRouteState() {
        if (mode == TrackerMode.active) {
            try {
                recorder.updateActiveTripInfo(moveDistance, calcMoveCost(), totalDistance, calcTotalDistanceCost(), calcTotalWait(), standBase, waitCharge, routeNum, moveSum, waitTime)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // On the first active pass with tripStarted false, routeNum goes from -1 to 0 and
            // every stored trip info entry is stamped with route 0.
            if (routeNum == -1 && !tripStarted) {
                routeNum++
                for (info in recorder.getTripInfoList()) {
                    info.routenum = routeNum
                }
            }
        }
    }

    /**
     * Clears every distance, time and wait counter and forgets the previous position, so the next
     * fix starts a new reference point.
     */
    fun resetTrip() {

        standTimeDelta = 0
        timeDelta = 0
        standSum = 0
        updateFreeStandTime(0)
        waitCharge = 0
        standBase = 0
        moveDistance = 0.0
        totalDistance = 0.0
        moveSum = 0
        waitTime = 0

        // The trip state is cleared only when waiting costs nothing and the recorder does not hold
        // exactly one trip info entry.
        if (tarificator.costWaiting.compareTo(BigDecimal.ZERO) == 0 && recorder.getTripInfoList().size != 1) {
            changeTripState(false)
        }

        resetPrevPosition()
    }

    /**
     * Appends the last route point to the recorder's GPS list, stamped with currentTime rather
     * than with the time stored in the point; nothing happens before any route point exists.
     */
    protected fun addCurrentPoint() {
        if (lastRoutePoint != null) {
            recorder.getGpsPoints().pointList.add(TripGpsPoint(lastRoutePoint!!.latitude, lastRoutePoint!!.longitude, currentTime.time))
        }
    }

    /**
     * The callback fires only when the value changes to something non-zero, and resetting to 0
     * stays silent.
     */
    fun updateFreeStandTime(newTime: Long) {
        if (newTime != freeStandTime) {
            freeStandTime = newTime
            if (freeStandTime != 0L) {
                onStandTimeUpdated()
            }
        }

        // maxFreeStandTime is in seconds and is multiplied to milliseconds: with 120, a value of
        // 125000 is lowered to 120000. The cap is applied after the callback.
        if (freeStandTime > (tarificator.maxFreeStandTime * 1000)) {
            freeStandTime = tarificator.maxFreeStandTime * 1000L
        }
    }

    /**
     * Folds one fix into the trip totals. Coordinates are in degrees, locTime is in milliseconds,
     * and velocity is multiplied by 3.6, so 10 becomes 36 km/h.
     */
    protected fun processFix(velocity: Float, latitude: Double, longitude: Double, deviceTime: Long, quality: Int, locTime: Long) {


        // The fix time is stored before every early return, so the tick code and addPseudoPoints
        // see it even for fixes that are ignored.
        lastFixTime = Date(locTime)

        if (tripStarted) {
            return
        }

        speed = 3600 * velocity / 1000
        fixQuality = quality

        if (debug) {
            saveRawFix(velocity, latitude, longitude, deviceTime, quality)
        }

        // This return and the two below it skip logRouteState and leave the previous position
        // unchanged.
        if (!hasGoodSignal()) {
            signal = SignalState.BadSignal
            logDebug("BAD SIGNAL")
            return
        }

        val locDate = lastFixTime!!

        // The first good fix after tripStarted turns false only resets the reference point, so the
        // time spent with tripStarted true adds no distance.
        if (resetPending) {
            updatePrevPosition(latitude, longitude, lastFixTime!!.time)
            resetPending = false
            return
        } else {
            signal = SignalState.GoodSignal
            timeDelta = 0
            var distance = 0.0

            var deltaPosTime: Long

            // With no previous position, stand time gathered by ticks is settled here instead of
            // being measured between two fixes.
            if (isPrevPositionEmpty) {
                if (mode == TrackerMode.active) {
                    if (!isStopped) {
                        if (moveDistance == 0.0)
                        {
                            // Before any distance has been travelled, the whole active time counts
                            // as standing; after that, only the tick-gathered delta is added.
                            standSum = standBase
                        } else {
                            standSum += standTimeDelta
                        }
                    }

                    if (debug) {
                        logDebug("set standSum=$standSum")
                    }
                    // The free allowance grows to standBase up to its cap, and waitCharge rises by
                    // exactly the amount the allowance grew.
                    if (!isStopped) {
                        val lastFreeStand = freeStandTime
                        if (freeStandTime < tarificator.maxFreeStandTime * 1000)
                            updateFreeStandTime(standBase)
                        waitCharge += (freeStandTime - lastFreeStand)
                    }
                }

                standTimeDelta = 0
                deltaPosTime = 0
            } else {
                standTimeDelta = 0
                // A fix arriving less than 3 s after the stored one is dropped entirely, and the
                // stored position is kept for the next fix.
                deltaPosTime = locDate.time - prevTime

                if (debug) {
                    logDebug("locTime=${locDate.time}; locDateOld=$prevTime; deltaPosTime=$deltaPosTime; locLatitudeOld=$prevLatitude; locLongitudeOld=$prevLongitude")
                }

                // слишком частые точки не обрабатываются
                if (deltaPosTime < 3 * 1000) {
                    return
                }
            }

            // A failing distance calculation leaves the distance at 0, so the fix still updates
            // the position and the timing.
            try {
                distance = calcDistance(latitude, longitude, locDate.time)
            } catch (e: Exception) {
            }

            if (debug) {
                logDebug("DeltaDist=$distance; deltaPosTime=$deltaPosTime")
            }
            // The position is updated before the jump check below, so a rejected jump still
            // becomes the reference for the next fix.
            updatePrevPosition(latitude, longitude, locDate.time)

            // после долгого перерыва при остановке интервал в суммы не добавляется
            val isMaxStandTime = (isStopped && deltaPosTime > 10 * 1000)
            var avgSpeed = 0.0f

            if (deltaPosTime != 0L) {
                // The distance in km is divided by the elapsed hours: 0.1 km over 6000 ms gives
                // 0.1 / 0.001667, or 60 km/h.
                val pointSpeed = (distance / (deltaPosTime.toFloat() / (60 * 60 * 1000))).toFloat()
                try {

                    if (debug) {
                        logDebug("avgSpeed=$pointSpeed")
                    }
                    avgSpeed = pointSpeed
                } catch (ignored: Exception) {
                }

            }

            synchronized(lock) {
                // After a gap longer than 30 s the instantaneous speed is unreliable, so the
                // average over the whole gap decides motion.
                if (deltaPosTime > gapLimit) {
                    speed = avgSpeed
                }

                // Any moving fix clears the free-standing allowance, so the next stop starts
                // counting it again from zero.
                if (speed >= minSpeed) {
                    motion = MotionState.Moving
                    updateFreeStandTime(0)
                } else {
                    motion = MotionState.Standing
                }
            }

            // For example a 5000 ms step allows at most 0.5 km; anything farther is logged as a
            // jump and adds nothing.
            val maxDist = pointStep * deltaPosTime / 1000

            if (debug) {
                logDebug("max_dist=" + maxDist)
            }
            // The totals change only in active mode, because moveState returns None otherwise.
            if (distance <= maxDist)
            {
                if (moveState() != MoveState.None) {
                    synchronized(lock) {
                        // Every accepted step adds to totalDistance; only steps at a speed between
                        // minSpeed and maxSpeed add to moveDistance and moveSum.
                        totalDistance = totalDistance + distance
                        if (speed >= minSpeed && speed <= maxSpeed) {
                            if (debug) {
                                    logDebug("speed=$speed, MIN_SPEED=$minSpeed, MAX_SPEED=$maxSpeed")
                            }

                            if (!isMaxStandTime) {
                                moveDistance += distance
                                moveSum += deltaPosTime
                            }
                        } else {
                            // Slow or too-fast steps count as standing; after a stop-gap longer
                            // than 10 s the interval is left out of the sums.
                            if (!isMaxStandTime) {
                                standSum += deltaPosTime
                            }
                            val lastFreeStand = freeStandTime
                            // While the free allowance is below its cap, slow steps extend it, and
                            // their distance is still added to moveDistance if the allowance
                            // actually grew.
                            if (speed < minSpeed && freeStandTime < tarificator.maxFreeStandTime * 1000) {
                                if (!isMaxStandTime) {
                                    updateFreeStandTime(freeStandTime + deltaPosTime)
                                }
                                // If the cap clipped the allowance to its previous value, the
                                // growth is 0, so the distance is not added and waitCharge stays
                                // as it was.
                                if (freeStandTime - lastFreeStand > 0 && !isMaxStandTime) {
                                    moveDistance += distance
                                }
                            }

                            // waitCharge follows the growth of the allowance, so calcTotalWait
                            // subtracts only free time that has actually been granted.
                            waitCharge += (freeStandTime - lastFreeStand)

                            if (debug) {
                                logDebug("standSum=$standSum")
                            }
                        }

                        setUpdating(false)
                    }
                }
            } else {
                logDebug("Резкое изменение позиции (км):$distance")
                logWarning("Резкое изменение позиции (км): $distance")
            }

        }
        logRouteState()
    }

    /**
     * Reading asks the recorder each time; assigning goes through setTariffAndReset, whereas
     * applyTariff calls setTariff.
     */
    open var tariff: TaxometrTariff?
        get() = recorder.getTariff()
        set(taxomtrTariff) {
            recorder.setTariffAndReset(taxomtrTariff)
        }

    fun applyTariff(tariff: TaxometrTariff) {
        recorder.setTariff(tariff)
    }

    /**
     * Splits the final cost into a start part and a remainder: with startSum 100, a cost of 250
     * gives 100 and 150, and a cost of 80 gives 80 and 0.
     */
    fun buildTripInfo(tariff: TaxometrTariff, timeStart: Date, timeFinish: Date, uuid: String): TripInfo {
        val startSum = tariff.startSum
        val cost = recorder.calcAllCost(true)
        val lstCost = startSum.min(cost)
        val rstCost = cost.subtract(lstCost).max(BigDecimal.ZERO)
        var routeCost = BigDecimal.ZERO
        var routeParts: List<RoutePartGpsData> = ArrayList()
        // Route parts and routeCost are built only when the tariff's GPS grid has both polygons
        // and a tariffing matrix; otherwise routeCost stays zero and the parts list stays empty.
        if (tariff.gpsTariffGrid.polygonList.isNotEmpty() && tariff.gpsTariffGrid.tariffingMatrix.isNotEmpty()) {
            routeParts = TariffCalculator.buildRouteParts(tariff.gpsTariffGrid, recorder.getGpsPoints())
            for (rp in routeParts)
                routeCost = routeCost.add(rp.cost)
        }
        return TripInfo(cost,
                recorder.getTotalAllDistKoef(),
                recorder.getTotalDistKoef(),
                recorder.getTotalIdleTime(),
                recorder.getTotalTimeTrip(),
                timeStart,
                timeFinish,
                tripNumber,
                recorder.getTotalFreeStand(),
                Vector(recorder.getTripInfoList()),
                lstCost,
                rstCost,
                tariff.name,
                tariff.idx,
                recorder.getTotalTimeMove(),
                recorder.getTotalWaitTime(),
                routeCost,
                uuid,
                routeParts)
    }

    abstract fun finishTrip(dateFinish: Date)

    /**
     * Numbers the next route, records the current route point into the GPS list, and asks the
     * recorder to recompute the active tarificator.
     */
    fun beginNewRoute() {
        routeNum++
        addCurrentPoint()
        recorder.calculateActiveTarificator(true)
        if (debug) {
            logInfo("currentRouteNum = $routeNum")
        }
    }

    fun recordPoint(time: Long, locTime: Long, latitude: Double, longitude: Double, speed: Float) {
        lastPoint = GPSPointRecord(time, longitude, latitude, speed, locTime)
        currentPoint = lastPoint
        logDebug("set lastpoint")
    }

    fun recordRoutePoint(time: Long, locTime: Long, latitude: Double, longitude: Double, speed: Float) {
        lastRoutePoint = GPSPointRecord(time, longitude, latitude, speed, locTime)
        logDebug("set lastRoutePoint")
    }

    /**
     * Returns the real fix first, followed by any interpolated points; the real fix is processed
     * only after the interpolated ones, so the totals build up in the same order.
     */
    fun addPseudoPoints(velocity: Float, latitude: Double, longitude: Double, deviceTime: Long, quality: Int, locTime: Long): List<Point> {
        val result = ArrayList<Point>()
        result.add(Point(0, latitude, longitude))

        // Interpolation needs motion, an acceptable fix and a stored previous position; otherwise
        // only the real fix is processed.
        if (!isStopped && isFixAcceptable(quality, satelliteCount) && !isPrevPositionEmpty) {

            val prevLat = prevLatitude
            val prevLon = prevLongitude
            val prevTs = prevTime
            val distance = Geo.distanceKm(prevLat, prevLon, latitude, longitude)
            planarDistance(prevLat, prevLon, latitude, longitude)
            val delta = locTime - prevTs
            var avgSpeed: Float
            if (debug) {
                logDebug("DELTA distance for pseudo=$distance, time=$delta")
            }
            if (distance >= pointStep) {
                // промежуточные точки примерно через каждые pointStep км
                val pseudoCount = (distance / pointStep - 1).toInt()
                // With 0.35 km covered, 0.35 / 0.1 - 1 gives 2.5, which truncates to 2 points
                // placed at one third and two thirds of the step.
                if (pseudoCount > 0) {
                    if (delta != 0L) {
                        avgSpeed = (distance / (delta.toFloat() / (60 * 60 * 1000))).toFloat()
                        try {
                            if (debug) {
                                logDebug("avgSpeed for pseudo=$avgSpeed")
                            }
                        } catch (ignored: Exception) {
                            avgSpeed = 0.0f
                        }
                    } else {
                        avgSpeed = 0.0f
                    }
                    // Steps whose average speed reaches maxSpeed are not interpolated, and the
                    // real fix alone is processed.
                    if (avgSpeed < maxSpeed) {
                        // Timestamps and positions both split the step into pseudoCount + 1
                        // parts, so the pseudo points lie between the previous and the real fix.
                        val pseudoTS = delta / (pseudoCount + 1)
                        for (i in 1..pseudoCount) {
                            val ratio = i.toDouble() / (pseudoCount + 1).toDouble()
                            val pseudoLatitude = prevLat + (latitude - prevLat) * ratio
                            val pseudoLongitude = prevLon + (longitude - prevLon) * ratio
                            val pseudoPointTS = prevTs + pseudoTS * i
                            logDebug("PSEUDO POINT=$pseudoLatitude, $pseudoLongitude, $pseudoPointTS")
                            // The km/h average is converted back with 1000 / 3600 because
                            // processFix multiplies by 3.6 again.
                            val avgSpeedPseudo = (1000 * avgSpeed / 3600)
                            // Each interpolated point goes through the same checks as a real fix,
                            // so points spaced less than 3 s apart are dropped by the interval
                            // check.
                            processFix(avgSpeedPseudo, pseudoLatitude, pseudoLongitude, pseudoPointTS, quality, pseudoPointTS)
                            recordPoint(pseudoPointTS, pseudoPointTS, pseudoLatitude, pseudoLongitude, avgSpeedPseudo)
                            result.add(Point(0, pseudoLatitude, pseudoLongitude))
                        }
                    }
                }
            }
        }
        processFix(velocity, latitude, longitude, deviceTime, quality, locTime)
        if (isFixAcceptable(quality, satelliteCount)) {
            if (lastFixTime != null) {
                // The route point uses currentTime as its time and the device time as its fix
                // time; the first route point also seeds the empty GPS list.
                recordRoutePoint(currentTime.time, deviceTime, latitude, longitude, speed)
                val aRoute = recorder.getGpsPoints().pointList
                if (aRoute.isEmpty()) {
                    aRoute.add(TripGpsPoint(lastRoutePoint!!.latitude,
                            lastRoutePoint!!.longitude,
                            lastRoutePoint!!.deviceTime))
                }
            }
        }
        return result
    }

    fun calcTotalSum(): BigDecimal {
        return recorder.calcAllCost(isMovementState())
    }

    /**
     * The wait discount is applied only while isMovementState holds; otherwise the recorder's cost
     * is returned as it stands.
     */
    fun getTotalCostValue(): BigDecimal {
        val cost = calcTotalSum()
        return if (isMovementState()) applyWaitDiscount(cost) else cost
    }

    fun getTripTime(): Long {
        return recorder.getTotalTimeTrip()
    }

    fun getGpsMessage(): UiMessage {
        if (lastRoutePoint == null) {
            return UiMessage.MsgNotGpsData
        }
        // For example, with 301 s since the last route point's device time, the result is
        // MsgTimeLimits; at exactly 300 s it is still Default.
        return if (calcSecondsSinceRoutePoint() > maxWaitSec) UiMessage.MsgTimeLimits else UiMessage.Default
    }

    protected fun checkSignal() {
        if (!hasGoodSignal()) {
            signal = SignalState.BadSignal
        }
    }

    protected fun onTripActiveCheck() {
        // Runs once per tick: advances active time, settles stand or waiting time, detects lost
        // signal, and always ends with onTickFinished and logRouteState.
        synchronized(this) {
            prepareTimeUpdate()

            if (mode == TrackerMode.active) {
                notifyWaitModeEnd()

                val newStamp = currentTime
                // The gap since the previous tick is added to standBase whatever the motion state.
                val delta = newStamp.time - oldTS.time

                logDebug("${newStamp.toLocaleString()}; set newTS=${newStamp.time}; oldTS=${oldTS.time};locDateOld=$prevTime")

                oldTS = newStamp
                standBase += delta

                if (tripStarted) {
                    // While tripStarted is true, waitTime grows only after timeFreeWaiting seconds
                    // have passed since waitStart: with 180, a wait that began 200 s ago is
                    // charged.
                    if (waitStart != null && newStamp.time - waitStart!!.time > tarificator.timeFreeWaiting * 1000) {
                        waitTime += delta
                    }
                } else {
                    // With no stored fix, ticks build up standTimeDelta, and while standing the
                    // free allowance follows standBase in the same way processFix settles it.
                    if (isPrevPositionEmpty) {
                        if (!isStopped) {
                            timeDelta += delta
                            standTimeDelta = timeDelta
                            if (motion == MotionState.Standing) {
                                val lastFreeStand = freeStandTime
                                if (freeStandTime < tarificator.maxFreeStandTime * 1000)
                                    updateFreeStandTime(standBase)
                                waitCharge += (freeStandTime - lastFreeStand)
                            }
                        }
                    } else {
                        // With a stored fix, the time since that fix is measured directly rather
                        // than summed from ticks.
                        timeDelta = newStamp.time - prevTime
                        // давно не было точек — сигнал считается потерянным
                        if (timeDelta >= 15000) {
                            if (signal == SignalState.GoodSignal) {
                                // Clearing the satellite count and quality makes isFixAcceptable
                                // fail until new values arrive.
                                satelliteCount = 0
                                fixQuality = 0
                                signal = SignalState.BadSignal
                            }
                            if (!isStopped)
                                standTimeDelta = timeDelta
                        }
                    }
                }

                onTimeChanged()

                setUpdating(false)
            }

            // These run even when mode is not active, so subclasses get a callback on every tick.
            onTickFinished()

            logRouteState()
        }
    }

    /**
     * The quality value must be 50 or below and at least three satellites must be reported.
     */
    protected fun isFixAcceptable(fixQuality: Int, satelliteCount: Int): Boolean {
        return fixQuality <= 50 && satelliteCount >= 3
    }

    protected abstract fun notifyTripState(showState: Boolean)

    protected abstract fun onTripStarted(startPoint: GPSPointRecord?)

    protected abstract fun setUpdating(state: Boolean)

    protected abstract fun logWarning(logStr: String)

    abstract fun logDebug(msg: String)

    abstract fun logInfo(msg: String)

    protected abstract fun saveRawFix(velocity: Float, latitude: Double, longitude: Double, deviceTime: Long, quality: Int)

    protected abstract fun applyWaitDiscount(costWaiting: BigDecimal): BigDecimal

    abstract fun hasGoodSignal(): Boolean

    abstract val isStopped: Boolean

    abstract val currentTime: Date

    abstract fun startTrip(dateStart: Date)

    protected abstract fun isMovementState(): Boolean

    /**
     * Any mode other than active maps to None, and processFix then books no distance or time.
     */
    fun moveState(): MoveState {
        if (mode != TrackerMode.active) {
            return MoveState.None
        }
        return if (motion == MotionState.Moving) MoveState.Moving else MoveState.Standing
    }

    protected fun resetPrevPosition() {
        prevLatitude = 0.0
        prevLongitude = 0.0
        prevTime = 0
    }

    protected fun updatePrevPosition(latitude: Double, longitude: Double, time: Long) {
        prevLatitude = latitude
        prevLongitude = longitude
        prevTime = time
    }

    fun updateTripStarted(started: Boolean) {
        tripStarted = started
    }

    /**
     * Entering the state records waitStart from currentTime; onTripStarted fires only with a good
     * signal, while notifyTripState fires on every call.
     */
    open fun changeTripState(newState: Boolean) {
        tripStarted = newState
        if (newState) {
            waitStart = currentTime
            if (hasGoodSignal()) {
                onTripStarted(tripStartPoint)
            }
        } else {
            waitStart = null
        }
        notifyTripState(newState)
    }

    fun updateMinSpeed(value: Double) {
        minSpeed = value
    }

    /**
     * Read from the recorder on each access, so tariff changes take effect at the next fix or
     * tick.
     */
    val tarificator: Tarificator
        get() = recorder.getActiveTarificator()

    protected val isPrevPositionEmpty: Boolean
        get() = prevTime == 0L

    /**
     * Requires a route point, because the null assertion throws without one; the division
     * truncates to whole seconds.
     */
    fun calcSecondsSinceRoutePoint(): Long {
        return (currentTime.time - lastRoutePoint!!.deviceTime) / 1000
    }

    fun finishTripNow() {
        finishTrip(currentTime)
    }

    fun startTripNow() {
        startTrip(currentTime)
    }

    fun clearLastPoint() {
        lastPoint = null
    }

    companion object Geo {

        fun nauticalMilesToMeters(dist: Double): Double {
            val NAUTICAL_MILE_METERS = 1852.0
            return dist * NAUTICAL_MILE_METERS
        }

        /**
         * Identical points return 0 at once, which avoids acos of a value just over 1.
         */
        fun distanceKm(latitudeA: Double, longitudeA: Double, latitudeB: Double, longitudeB: Double): Double {
            val NAUTICAL_MILES_PER_DEGREE = 60.0
            if (latitudeA == latitudeB && longitudeA == longitudeB)
                return 0.0

            // The factor converts degrees to radians, and dividing by it below turns the central
            // angle back into degrees.
            val fi1 = latitudeA * 0.017453292519943295
            val fi2 = latitudeB * 0.017453292519943295
            val l1 = longitudeA * 0.017453292519943295
            val l2 = longitudeB * 0.017453292519943295

            // сферическая теорема косинусов:
            // S=R*acos(sin(f1)*sin(f2)+cos(f1)*cos(f2)*cos(l2-l1)), угол в градусах, градус дуги = 60 морских миль

            var nauticMiles = Math.acos(Math.sin(fi1) * Math.sin(fi2) + Math.cos(fi1) * Math.cos(fi2) * Math.cos(l2 - l1)) / 0.017453292519943295 * NAUTICAL_MILES_PER_DEGREE
            // Rounding can push the acos argument past 1, which gives NaN; that case counts as 0.
            // One degree of arc becomes 60 nautical miles, or 111.12 km.
            if (nauticMiles.isNaN())
                nauticMiles = 0.0

            try {
                return nauticalMilesToMeters(nauticMiles) / 1000.0
            } catch (e: Exception) {
                return 0.0
            }
        }
    }

}
