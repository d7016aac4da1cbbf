/*
 * Computes a taxi fare from a list of trip segments, each priced by its own tarificator. The last
 * entry in the segment list is the live segment. updateActiveTripInfo writes fresh counters into
 * it, prices it with calcTripCost, and then runs calculateActiveTarificator. That method checks
 * the tariff's conditions and, when a different tarificator wins, closes the segment and opens a
 * new one through setActiveTarificator and startTripInfo. calcAllCost merges the segments by cost
 * group, adds the start sum and the GPS grid cost, and rounds the result with the tariff's base
 * and finish steps.
 */
package app.model

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date
import java.util.Vector
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.protocol.TripGpsPoint
import rhen.taxiandroid.protocol.TripGpsPointList
import rhen.taxiandroid.protocol.TripMInfo
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

class TripCostCalculator(private val gpsMeter: TripTracker) {

    /**
     * Decimal places kept for each segment cost, with HALF_UP rounding.
     */
    private val scale = 2

    private var tariff: TaxometrTariff? = null
    private val lock = Object()
    private val gpsPoints = TripGpsPointList(ArrayList())
    private var activeTarificator: Tarificator? = null
    /**
     * The last element is always the active segment. The list is replaced, not copied, by
     * setTripList and reset.
     */
    private var tripList: Vector<TripMInfo> = Vector()

    fun setTariff(tariff: TaxometrTariff) {
        this.tariff = tariff
    }

    /**
     * Shares the caller's vector and adopts the tarificator of its last segment. An empty list
     * keeps the previous tarificator.
     */
    fun setTripList(list: Vector<TripMInfo>) {
        tripList = list
        if (tripList.size > 0) {
            activeTarificator = (tripList[tripList.size - 1]).tarificator
        }
    }

    /**
     * With no active tarificator, the recalculation always opens a fresh segment. It dereferences
     * the tariff, so a tariff must already be set.
     */
    fun reset() {
        tripList = Vector()
        gpsMeter.logDebug("tripMList.clear")
        tripList.clear()
        activeTarificator = null
        calculateActiveTarificator(false)
    }

    /**
     * Rates are per hour for idle and waiting time, per minute for moving time, and per distance
     * unit for distKoef. Example: costidle 120 with 1800000 ms idle gives 60, and costkm 20 with
     * distKoef 5.5 gives 110, for 170.00 in total. costposad is added on top when posad is true.
     */
    private fun calcTripCost(tmi: TripMInfo, posad: Boolean): BigDecimal {
        val curTarif = tariff!!
        if (curTarif.tariffcondList.isEmpty()) return BigDecimal.ZERO

        var cost = BigDecimal((tmi.tarificator.costidle.toDouble() * (tmi.idlePeriodMS.toDouble() / 3600000.0)) + (tmi.tarificator.costkm.toDouble() * tmi.distKoef) + (tmi.tarificator.timeMoveCost.toDouble() * (tmi.timemove.toDouble() / 60000.0)) + (tmi.tarificator.costWaiting.toDouble() * (tmi.waitPeriodMS.toDouble() / 3600000.0))).setScale(scale, RoundingMode.HALF_UP)
        if (posad) {
            cost = cost.add(tmi.tarificator.costposad)
        }

        return cost
    }

    /**
     * Skips the switch only when the tarificator index is unchanged and the flag is false. With
     * the flag true, the same tarificator still opens a new segment.
     */
    private fun setActiveTarificator(cond: TariffCond, isActivateActionsEnabledFlag: Boolean) {
        val activeTG = cond.tarificator

        val activeT = activeTarificator
        if (null != activeT) {
            if (activeTG.idx == activeT.idx && !isActivateActionsEnabledFlag) return
        }
        if (gpsMeter.debug) {
            gpsMeter.logInfo("setActiveTarificator=$activeTG")
        }
        // Must be assigned before startTripInfo, which reads activeTarificator for the minimum
        // speed.
        this.activeTarificator = activeTG
        startTripInfo(activeTG, cond.idx, cond.groupCost)
        gpsMeter.priceFixed = true
    }

    fun startTripInfo(tarificator: Tarificator, idTariffCond: Int, groupCost: Int) { //здесь метод окончания предыдущей поездки и начала новой
        val curTime = gpsMeter.currentTime
        // Stamps the current time as the end of the previous segment, if there is one. The new
        // segment starts at that same instant with zeroed counters.
        fixEndTime(curTime)
        tripList.add(TripMInfo(gpsMeter.tripNumber, BigDecimal.ZERO, 0.0, 0.0, 0L, 0L, tarificator, curTime, curTime, 0L, idTariffCond, groupCost, gpsMeter.routeNum, 0L, 0L))
        gpsMeter.resetTrip()
        // Throws if called directly while no tarificator is active.
        gpsMeter.updateMinSpeed(activeTarificator!!.minSpeed.toDouble())
    }

    /**
     * Picks the tarificator from the first tariff condition whose every active check passes.
     * Checks set to zero, null or empty are skipped. When no condition matches, a zero-cost
     * tarificator named after the tariff is used instead.
     */
    fun calculateActiveTarificator(inIsActivateActionsEnabledFlag: Boolean) {
        synchronized(lock) {
            if (gpsMeter.debug) {
                gpsMeter.logInfo("calculateActiveTarificator")
                gpsMeter.logInfo("calculateActiveTarificator this.activeTarificator =" + this.getCurrentTarificator())
                gpsMeter.logInfo("calculateActiveTarificator gpsMeter.IsPositionValid() =" + gpsMeter.hasGoodSignal() + ", gpsMeter.lastPoint=" + gpsMeter.lastPoint)
            }
            var selectedTarif: Tarificator? = null
            // && binds tighter than ||. Conditions are evaluated only with a valid fix and a last
            // point, or when no tarificator is active yet. Otherwise the current one is kept and
            // the loop below is skipped.
            if (gpsMeter.hasGoodSignal() && gpsMeter.lastPoint != null || getCurrentTarificator() == null) {
                if (gpsMeter.debug) {
                    gpsMeter.logInfo("calculateActiveTarificator TariffCond =" + tariff!!.tariffcondList)
                }
            } else {
                gpsMeter.logInfo("calculateActiveTarificator no start ")

                selectedTarif = getCurrentTarificator()
            }

            var cond: TariffCond? = null
            var i = 0
            // The loop stops at the first match, so the order of conditions decides priority.
            while (selectedTarif == null && i < (tariff!!).tariffcondList.size) {
                val item = (tariff!!).tariffcondList.get(i)
                if (gpsMeter.debug) {
                    gpsMeter.logInfo("calculateActiveTarificator i =$i")
                }

                var isfromKmOk = true
                if (item.fromkm > 0) {
                    // Needs an active tarificator and compares against getTotalDistKoef, which
                    // sums allDistKoef over all segments.
                    isfromKmOk = getCurrentTarificator() != null && this.getTotalDistKoef() > item.fromkm
                    if (isfromKmOk) {
                        if (gpsMeter.debug) {
                            gpsMeter.logInfo("calculateActiveTarificator 1 ")
                        }
                    }
                }
                var isfromTimeOk = true
                if (item.fromtime > 0) {
                    // fromtime is in minutes. Example: a total timeTrip of 900000 ms is 15
                    // minutes, which passes fromtime 10.
                    isfromTimeOk = getCurrentTarificator() != null && this.getTotalTimeTrip().toDouble() / 60000.0 > item.fromtime
                    if (isfromTimeOk) {
                        if (gpsMeter.debug) {
                            gpsMeter.logInfo("calculateActiveTarificator 2 ")
                        }
                    }
                }
                var isTimeLimitsOk = true
                if (item.timelimits != null && item.timelimits.timeIntList.size != 0) {
                    if (gpsMeter.debug) {
                        gpsMeter.logInfo("calculateActiveTarificator item.getTimelimits()= " + item.timelimits)
                    }
                    isTimeLimitsOk = item.timelimits.getIsBetween(gpsMeter.currentTime)
                    if (isTimeLimitsOk) {
                        if (gpsMeter.debug) {
                            gpsMeter.logInfo("calculateActiveTarificator 5 ")
                        }
                    }
                }

                var isMapOk = true
                if (item.maprayon != null && item.maprayon.pointList.size != 0) {
                    var lastPoint = gpsMeter.lastPoint
                    // without a current point and before any tarificator, fall back to the saved point if it is recent enough
                    if (lastPoint == null && getCurrentTarificator() == null) {
                        // A missing saved point counts as device time 0, which fails this 30000 ms
                        // window for any realistic current time.
                        if (gpsMeter.currentTime.getTime() - (gpsMeter.currentPoint?.deviceTime ?: 0L) < 30000) {
                            lastPoint = gpsMeter.currentPoint
                            gpsMeter.logInfo("calculateActiveTarificator  selected lastPointSaved")
                        }
                    }
                    if (gpsMeter.debug) {
                        gpsMeter.logInfo("calculateActiveTarificator  _lastPoint=$lastPoint")
                    }
                    // A polygon condition never passes without a good signal, even when a fallback
                    // point was found.
                    if (!(gpsMeter.hasGoodSignal()) || lastPoint == null) {
                        isMapOk = false
                    } else {
                        if (gpsMeter.debug) {
                            gpsMeter.logInfo("calculateActiveTarificator item.MapRayon()= " + item.maprayon)
                        }
                        isMapOk = item.maprayon.getIsInner(lastPoint.longitude, lastPoint.latitude)
                        if (isMapOk) {
                            if (gpsMeter.debug) {
                                gpsMeter.logInfo("calculateActiveTarificator 6 ")
                            }
                        }
                    }
                }

                var isroutNumOk = true
                if (item.routeNum > 0) {
                    // Passes once the meter's route number reaches the condition's value.
                    isroutNumOk = gpsMeter.routeNum >= item.routeNum
                    if (isroutNumOk) {
                        if (gpsMeter.debug) {
                            gpsMeter.logInfo("calculateActiveTarificator 7 ")
                        }
                    }
                }

                if (isfromKmOk && isfromTimeOk && isTimeLimitsOk && isMapOk && isroutNumOk) {

                    selectedTarif = item.tarificator
                    if (gpsMeter.debug) {
                        gpsMeter.logInfo("calculateActiveTarificator choosed $selectedTarif")
                    }
                    cond = item
                }

                i++
            }

            if (selectedTarif != null) {
                // A tarificator kept from the current state has no condition. One is built
                // carrying the active segment's condition id and cost group, or 0 when the list is
                // empty.
                if (null == cond) {
                    val tmi = if (getTripInfoList().size > 0) activeTripMInfo else null
                    val idTariffCond = if (null != tmi) tmi.idTariffCond else 0
                    val groupCost = if (null != tmi) tmi.groupcost else 0

                    cond = TariffCond(idTariffCond, selectedTarif, 0, 0.0, 0.0, null, null, groupCost, 0)
                }
                setActiveTarificator(cond, inIsActivateActionsEnabledFlag)
            } else {
                val type = tariff!!.name
                val t = Tarificator(0, type, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ZERO, 0, "", BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0, BigDecimal.ZERO)
                // The flag is false, so an identical fallback tarificator does not open a new
                // segment on every call.
                setActiveTarificator(TariffCond(0, t, 0, 0.0, 0.0, null, null, 0, 0), false)
            }
            // Consumes the last point so that the next evaluation waits for a new fix.
            gpsMeter.clearLastPoint()
        }
    }

    fun clearTrips() {
        tripList.clear()
    }

    /**
     * Returns the fare, with minimum costs applied, rounded to the finish step when finishOnly is
     * true. Otherwise it returns a running fare rounded to the finer step, and that running fare
     * never rounds above the finish value.
     */
    fun calcAllCost(finishOnly: Boolean): BigDecimal {
        // Works on a snapshot, so concurrent updates to the list do not disturb the loop.
        val cloneList = tripList.clone() as Vector<TripMInfo>
        gpsMeter.logDebug("calcallcost cloneList=$cloneList")
        var allShort = true
        val costSum = CostAccumulator()
        if (tariff != null) {
            // Guarded by this calculator's tariff but read from the meter's tariff.
            costSum.setStartSum(gpsMeter.tariff!!.startSum)
        }
        var lastRouteNum = 0
        var i = 0
        while (i < cloneList.size) {
            val tmi = cloneList.elementAt(i)
            val tmst = tmi.cost
            val timeTrip = tmi.timeTrip
            val tarificator = tmi.tarificator
            val groupCost = tmi.groupcost
            val routeNum = tmi.routenum
            var minC = tarificator.mincost
            // Segments shorter than 10000 ms contribute no minimum cost.
            if (timeTrip < 10000)
                minC = BigDecimal.ZERO
            else
                allShort = false

            var plusCost = BigDecimal.ZERO
            // lastRouteNum starts at 0, so the first segment with a nonzero route number is
            // charged costChangeRoute. So is each later change of route number.
            if (lastRouteNum != routeNum) {
                plusCost = tarificator.costChangeRoute
                lastRouteNum = routeNum
            }
            var cost: BigDecimal
            if (gpsMeter.routeChanged) {
                cost = plusCost.add(tmst.multiply(tarificator.estimKoeff))
            } else {
                cost = plusCost.add(tmst)
            }
            costSum.addEntry(CostEntry(groupCost, cost, minC)) // мин стоимость точно не плюсуется
            i++
        }

        // When every segment is short, the first segment whose tarificator has a positive mincost
        // still imposes that minimum on its group.
        if (allShort) {
            var j = 0
            while (j < cloneList.size && allShort) {
                val tmi = cloneList.elementAt(j)
                val tarificator = tmi.tarificator
                if (tarificator.mincost.compareTo(BigDecimal.ZERO) > 0) {
                    costSum.addEntry(CostEntry(tmi.groupcost, BigDecimal.ZERO, tarificator.mincost))
                    allShort = false
                }
                j++
            }
        }
        var result: BigDecimal = costSum.calcTotal(true)

        val curTariff = tariff
        var ttCostRunning = BigDecimal.ZERO
        if (null != curTariff) {
            val pointList = gpsPoints.pointList
            // Copies the point list so that appending the live position leaves the stored GPS
            // points unchanged.
            val filteredL = ArrayList(pointList)
            val filteredLi = TripGpsPointList(filteredL)

            if (!finishOnly && gpsMeter.lastRoutePoint != null) {
                filteredLi.pointList.add(TripGpsPoint(gpsMeter.lastRoutePoint!!.latitude, gpsMeter.lastRoutePoint!!.longitude, gpsMeter.currentTime.getTime()))
            }
            ttCostRunning = TariffCalculator.totalCost(curTariff.gpsTariffGrid, filteredLi)
        }
        result = result.add(ttCostRunning)
        val finishRound = if ((tariff != null)) tariff!!.finishRound else ROUND_STEP
        // Both steps are clamped to at least 0.01 so that the divisions below never divide by
        // zero.
        val finishStep = finishRound.max(ROUND_STEP)
        val baseRound: BigDecimal = if ((tariff == null)) ROUND_STEP else tariff!!.baseRound

        val step: BigDecimal = baseRound.max(ROUND_STEP)
        val step2 = step.min(finishStep)
        // Rounds to a multiple of the step: divide to an integer with HALF_UP, then multiply back.
        val result1 = result.divide(finishStep, 0, RoundingMode.HALF_UP).multiply(finishStep)

        if (finishOnly) return result1

        // Running total without minimum costs, rounded to the smaller of the two steps.
        var result2: BigDecimal = costSum.calcTotal(false)
        result2 = result2.add(ttCostRunning)

        result2 = result2.divide(step2, 0, RoundingMode.HALF_UP).multiply(step2)

        val sq = result2.divide(finishStep, 0, RoundingMode.HALF_UP).multiply(finishStep)
        // Example: finishStep 1, step2 0.1, and a total of 10.46. Then result1 is 10 and result2
        // is 10.5, which rounds to 11. Because 10 < 11, result2 is floored to 10.4.
        if (result1.compareTo(sq) < 0) {
            result2 = costSum.calcTotal(false)
            result2 = result2.add(ttCostRunning)
            result2 = result2.divide(step2, 0, RoundingMode.FLOOR).multiply(step2)
        }

        return result2
    }

    /**
     * Does nothing when there are no segments.
     */
    fun fixEndTime(endTime: Date) {
        if (tripList.size > 0) {
            activeTripMInfo.endTime = endTime

            if (gpsMeter.debug) {
                gpsMeter.logInfo("fix activeTripMInfo=$activeTripMInfo")
            }
        }
    }

    /**
     * Returns a placeholder with index -1 when none is active, so callers never get null.
     */
    fun getActiveTarificator(): Tarificator {
        return activeTarificator ?: UNKNOWN_TARIFICATOR
    }

    /**
     * Throws when the list is empty, so callers check the size first.
     */
    protected val activeTripMInfo: TripMInfo
        get() = (tripList[tripList.size - 1])

    /**
     * The same monitor that calculateActiveTarificator synchronizes on, for callers that need to
     * act atomically with it.
     */
    fun getLock(): Any {
        return lock
    }

    fun getTariff(): TaxometrTariff? {
        return tariff
    }

    fun getGpsPoints(): TripGpsPointList {
        return gpsPoints
    }

    fun getTripMList(): Vector<TripMInfo> {
        return tripList
    }

    fun getTripInfoList(): Vector<TripMInfo> {
        return tripList
    }

    fun getCurrentTarificator(): Tarificator? = activeTarificator

    /**
     * This and the following totals each sum one field over a snapshot of all segments. An empty
     * list yields 0.
     */
    fun getTotalTimeTrip(): Long {
        var result: Long = 0
        val cloneList = tripList.clone() as Vector<TripMInfo>
        for (tripInfo in cloneList) {
            result += tripInfo.timeTrip
        }
        return result
    }

    fun getTotalFreeStand(): Long {
        var result: Long = 0
        val cloneList = tripList.clone() as Vector<TripMInfo>
        for (tripInfo in cloneList) {
            result += tripInfo.freeStand
        }
        return result
    }

    fun getTotalIdleTime(): Long {
        var result: Long = 0
        val cloneList = tripList.clone() as Vector<TripMInfo>
        for (tripInfo in cloneList) {
            result += tripInfo.idlePeriodMS
        }
        return result
    }

    fun getTotalDist(): Double {
        var result: Double = 0.0
        val cloneList = tripList.clone() as Vector<TripMInfo>
        for (tripInfo in cloneList) {
            result += tripInfo.dist
        }
        return result
    }

    fun getTotalAllDist(): Double {
        var result: Double = 0.0
        val cloneList = tripList.clone() as Vector<TripMInfo>
        for (tripInfo in cloneList) {
            result += tripInfo.allDist
        }
        return result
    }

    /**
     * Sums allDistKoef, the value that fromkm conditions are tested against.
     */
    fun getTotalDistKoef(): Double {
        var result: Double = 0.0
        val cloneList = tripList.clone() as Vector<TripMInfo>
        for (tripInfo in cloneList) {
            result += tripInfo.allDistKoef
        }
        return result
    }

    /**
     * Sums distKoef, the per-segment value priced by costkm.
     */
    fun getTotalAllDistKoef(): Double {
        var result: Double = 0.0
        val cloneList = tripList.clone() as Vector<TripMInfo>
        for (tripInfo in cloneList) {
            result += tripInfo.distKoef
        }
        return result
    }

    fun getTotalTimeMove(): Long {
        var result: Long = 0
        val cloneList = tripList.clone() as Vector<TripMInfo>
        for (tripInfo in cloneList) {
            result += tripInfo.timemove
        }
        return result
    }

    fun getTotalWaitTime(): Long {
        var result: Long = 0
        val cloneList = tripList.clone() as Vector<TripMInfo>
        for (tripInfo in cloneList) {
            result += tripInfo.waitPeriodMS
        }
        return result
    }

    /**
     * Overwrites the live segment's counters with the given values. Only the first segment gets
     * the boarding charge. The final recalculation may close this segment and open another.
     */
    fun updateActiveTripInfo(curDist: Double, curKoeffDist: Double, curAllDist: Double, curKoeffAllDist: Double, idleMS: Long, timeTrip: Long, freeStand: Long, debugPointSize: Int, timemove: Long, waitPeriodMS: Long) {
        val tmi = activeTripMInfo

        tmi.dist = curDist
        tmi.distKoef = curKoeffDist
        tmi.allDist = curAllDist
        tmi.allDistKoef = curKoeffAllDist
        tmi.idlePeriodMS = idleMS
        tmi.timeTrip = timeTrip
        tmi.freeStand = freeStand
        tmi.waitPeriodMS = waitPeriodMS
        tmi.timemove = timemove
        tmi.cost = calcTripCost(tmi, tripList.size == 1)
        calculateActiveTarificator(false)
    }

    fun setTariffAndReset(curTariffNew: TaxometrTariff?) {
        // Only a change to a different tariff index can drop the existing segments.
        if (tariff != null && curTariffNew != null) {
            // реинициализация тарификатора, если это собственно не первая установка тарифа

            if (curTariffNew.idx != tariff!!.idx) {
                try {

                    if (curTariffNew.tariffcondList.size == 0) { // текущий тариф не контитональный = значит данные по условиям просто удалим
                        tripList.clear()
                    }
                } catch (e: Exception) {
                    tripList.clear()
                }
            }
        }

        this.tariff = curTariffNew
        // Clearing the tarificator forces the recalculation to open a new segment under the new
        // tariff. With a null tariff, no segment is opened.
        activeTarificator = null
        if (this.tariff != null) calculateActiveTarificator(false)
    }

    /**
     * id is the cost group. Entries with equal ids are merged by CostAccumulator.
     */
    inner class CostEntry(var id: Int, var cost: BigDecimal, var minCost: BigDecimal)

    inner class CostAccumulator {
        private val entries = ArrayList<CostEntry>()
        private var startSum: BigDecimal = BigDecimal.ZERO

        /**
         * Merging sums the costs and keeps the largest minimum. Example: group 1 with cost 50 and
         * minimum 100, plus cost 30 and minimum 80, becomes cost 80 with minimum 100.
         */
        fun addEntry(ci: CostEntry) {
            val existing = entries.firstOrNull { it.id == ci.id }
            if (existing != null) {
                existing.cost = existing.cost.add(ci.cost)
                existing.minCost = existing.minCost.max(ci.minCost)
            } else {
                entries.add(ci)
            }
        }

        /**
         * With minCost true, each group contributes at least its minimum. In the example above,
         * group 1 adds 100 instead of 80.
         */
        fun calcTotal(minCost: Boolean): BigDecimal {
            var res = startSum
            for (entry in entries) {
                res = if (!minCost) res.add(entry.cost)
                else res.add(entry.cost.max(entry.minCost))
            }
            return res
        }

        fun setStartSum(startSum: BigDecimal) {
            this.startSum = startSum
        }
    }

    companion object {
        /**
         * Smallest allowed rounding step, used when the tariff's step is smaller or the tariff is
         * absent.
         */
        private val ROUND_STEP = BigDecimal("0.01")

        /**
         * Placeholder with index -1, returned by getActiveTarificator when nothing is active.
         */
        private val UNKNOWN_TARIFICATOR: Tarificator = Tarificator(-1, "НЕ УКАЗАН", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ZERO, 0, "", BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0, BigDecimal.ZERO)
    }
}
