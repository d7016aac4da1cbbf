package app.model

import java.math.BigDecimal
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import rhen.taxiandroid.protocol.GPSPointRecord
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * A trip metered by TripTracker and TripCostCalculator as the taximeter drives them: a tariff is
 * set, the trip started, then each second's tick and each GPS fix, and the fare read at the end.
 */
class TripFareTest {

    /** The taximeter's side of TripTracker, with the clock and the fixes in the test's hands. */
    private class Meter : TripTracker() {
        /**
         * A fixed start instant keeps the fare independent of the real clock.
         */
        var now = Date(1700000000000L)
        var stopped = false
        override val currentTime: Date get() = now
        /**
         * isStopped stays false throughout; only stopped changes, through isMovementState.
         */
        override val isStopped = false
        /**
         * Answers with stopped, which the tests set only after the trip is finished.
         */
        override fun isMovementState() = stopped
        /**
         * Fixes are judged by the tracker's own rule on fixQuality and satelliteCount.
         */
        override fun hasGoodSignal() = isFixAcceptable(fixQuality, satelliteCount)
        /**
         * A credit of at most 20, no percentage, rounded to 1: 35 becomes 15, and 10 becomes 0.
         */
        override fun applyWaitDiscount(costWaiting: BigDecimal) = CreditCalculator().applyCredit(costWaiting, BigDecimal(20), BigDecimal.ZERO, BigDecimal.ONE)
        /**
         * Starts as the taximeter does: both times set to the start, the recorder cleared, then
         * the tracker active.
         */
        override fun startTrip(dateStart: Date) {
            oldTS = dateStart
            timeStart = dateStart
            recorder.reset()
            mode = TrackerMode.active
        }
        override fun finishTrip(dateFinish: Date) {
            // The end time also goes to the recorder, so the trip's time ends at dateFinish.
            finishTime = dateFinish
            recorder.fixEndTime(dateFinish)
            mode = TrackerMode.none
        }

        /** One second of the meter's timer and one fix, both at the given second of the trip. */
        fun at(second: Int, latitude: Double, metresPerSecond: Float) {
            // The clock is set from the second first, so the tick and the fix share one reading.
            now = Date(1700000000000L + second * 1000L)
            // The tick runs before the fix of the same second.
            onTripActiveCheck()
            processFix(metresPerSecond, latitude, 37.0, now.time, 5, now.time)
            recordPoint(now.time, now.time, latitude, 37.0, metresPerSecond)
        }

        /**
         * The display and log hooks do nothing in the tests.
         */
        override fun notifyWaitModeEnd() {}
        override fun onTimeChanged() {}
        override fun prepareTimeUpdate() {}
        override fun onStandTimeUpdated() {}
        override fun onTickFinished() {}
        override fun notifyTripState(showState: Boolean) {}
        override fun onTripStarted(startPoint: GPSPointRecord?) {}
        override fun setUpdating(state: Boolean) {}
        override fun logWarning(logStr: String) {}
        override fun logDebug(msg: String) {}
        override fun logInfo(msg: String) {}
        override fun saveRawFix(velocity: Float, latitude: Double, longitude: Double, deviceTime: Long, quality: Int) {}
    }

    @Test
    fun fareAddsBoardingKilometresAndIdleBeyondTheFreeStandingTime() {
        // 20 per km, 120 per hour idle, 50 boarding, moving from 10 km/h, 60 s of standing free;
        // the running fare is rounded to 1, the final one to 5.
        val tarificator = Tarificator(1, "Город", BigDecimal(20), BigDecimal(120), BigDecimal(50), BigDecimal.ZERO,
                BigDecimal.ONE, BigDecimal(10), 60, "", BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0)
        val meter = Meter()
        // satelliteCount feeds hasGoodSignal through isFixAcceptable.
        meter.satelliteCount = 8
        meter.tariff = TaxometrTariff(1, "Город", listOf(TariffCond(1, tarificator, 0, 0.0, 0.0, null, null, 0, 0)),
                baseRound = BigDecimal.ONE, finishRound = BigDecimal(5), notCalcWithOutGps = false)
        meter.startTripNow()

        // Three minutes standing: the first minute is free, two are idle (4.00).
        for (second in 0..180 step 5) meter.at(second, 55.0, 0f)
        // Two kilometres at 72 km/h, 200 m every 10 s (40.00).
        for (i in 1..10) meter.at(180 + i * 10, 55.0 + i * 0.2 / 111.12, 20f)

        // 50 boarding + 4 idle + 40 for the kilometres = 94, rounded to the running step of 1.
        assertEquals("94", meter.calcTotalSum().toPlainString())
        meter.finishTripNow()
        meter.stopped = true
        // Finished, the total is rounded to finishRound: 94 to the step of 5 gives 95.
        assertEquals("95", meter.calcTotalSum().toPlainString())
        // After the stop the credit of 20 comes off what the client pays.
        assertEquals("75", meter.getTotalCostValue().toPlainString())
    }

    @Test
    fun movingTimeIsChargedUpToTheLatestFix() {
        // Only the moving time is charged: 6 per minute, nothing per km, no boarding.
        val tarificator = Tarificator(1, "Город", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ONE, BigDecimal(10), 60, "", BigDecimal.ONE, BigDecimal.ZERO, BigDecimal(6), 0)
        val meter = Meter()
        meter.satelliteCount = 8
        meter.tariff = TaxometrTariff(1, "Город", listOf(TariffCond(1, tarificator, 0, 0.0, 0.0, null, null, 0, 0)),
                baseRound = BigDecimal.ONE, finishRound = BigDecimal.ONE, notCalcWithOutGps = false)
        meter.startTripNow()

        // Two minutes moving at 72 km/h, a fix every 10 s: 12.
        for (i in 0..12) meter.at(i * 10, 55.0 + i * 0.2 / 111.12, 20f)
        // Twelve 10-second steps from second 0 to 120 make two minutes; at 6 per minute that is
        // 12.
        assertEquals("12", meter.calcTotalSum().toPlainString())
    }
}
