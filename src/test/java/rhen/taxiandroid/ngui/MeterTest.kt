package rhen.taxiandroid.ngui

import android.content.Intent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import app.model.TripTracker
import java.io.File
import java.time.Duration
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketAppLogEventRequest
import rhen.taxiandroid.protocol.PacketClientEventRequest
import rhen.taxiandroid.protocol.PacketFiscalCheckRequest
import rhen.taxiandroid.protocol.PacketRatingRequest
import rhen.taxiandroid.protocol.PacketTerminalStateChanged
import rhen.taxiandroid.system.ServerClock

/**
 * The taximeter as a driver runs it: the meter that the Session builds, GPS fixes delivered by the
 * host's location service, the device clock moved on, the trip finished, sent, paid and rated.
 */
@RunWith(RobolectricTestRunner::class)
class MeterTest {
    @get:Rule val h = AppHarness()

    private val meter get() = Session.getInstance()!!.gpsMeter
    /**
     * There are 111.12 km to a degree of latitude, so 0.2 * km is 200 m.
     */
    private val km = 1 / 111.12 // degrees of latitude in a kilometre, as the meter measures

    /** A fix from the receiver with its satellite status: 12 in view, the given number used. */
    private fun fix(lat: Double, lon: Double, mps: Float = 0f, used: Int = 8, settle: Boolean = true) {
        val lm = shadowOf(h.app.getSystemService(LocationManager::class.java))
        lm.simulateGnssStatus(GnssStatus.Builder().apply {
            // Of the 12 satellites, the first `used` are flagged as used in the fix (the eighth
            // flag of addSatellite).
            for (i in 1..12) addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40f, 45f, 90f, true, true, i <= used, false, 0f, false, 0f)
        }.build())
        lm.simulateLocation(Location("gps").apply {
            latitude = lat; longitude = lon; speed = mps; accuracy = 5f; time = ServerClock.getNow().time
        })
        if (settle) h.settle()
    }

    /** The device clock moves on; with tick, the meter's next second-tick has counted it. */
    private fun advance(seconds: Long, tick: Boolean = false) {
        // Idling the paused main looper moves the device clock on by that many seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        if (tick) {
            // Each tick takes a new reading of the clock; it holds the meter while it counts.
            val before = meter.currentTime
            // The tick replaces currentTime with a new object, so identity marks that a tick has
            // run. Entering the meter's lock then waits for that tick to finish counting.
            while (meter.currentTime === before) Thread.sleep(5)
            synchronized(meter) {}
        }
        h.settle()
    }

    /** Fixes every 10 s, each 200 m on at 72 km/h (or standing still); returns the last latitude. */
    private fun drive(lat: Double, lon: Double, steps: Int, moving: Boolean = true): Double {
        var at = lat
        // At 20 m/s a 10 s step covers 200 m, so 5 steps are 1 km, and 30 standing steps are 300
        // s.
        repeat(steps) { advance(10); if (moving) at += 0.2 * km; fix(at, lon, if (moving) 20f else 0f) }
        return at
    }

    /**
     * The cost is formatted with a non-breaking space, turned into a plain one for comparison.
     */
    private fun costShown() = h.view<TextView>(ViewIds.txtCost).text.toString().replace('\u00A0', ' ')

    /** Runs the host on real time, the device clock standing, until cond holds (the screens redraw each second). */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; Thread.sleep(50); h.settle() }
    }

    private fun assertCost(expected: String) {
        until("the cost $expected") { costShown() == expected }
    }

    /** Logged in as 123 with the order given by the server, its taximeter opened from the order screen at its address. */
    private fun openOrderMeter(order: Int, lat: Double, lon: Double) {
        h.startAtStands()
        h.server.pushState(123, 6, orderIdx = order)
        h.waitFor<frmOrderAccept>()
        h.click("Такcометр")
        h.waitFor<frmGPSMeter>()
        fix(lat, lon)
    }

    @Test fun anOrderTripCostsWhatTheTariffGivesAndIsSpokenAndSent() {
        // The sounds the announcement needs, in the speaker's folder; the host's player names each one played.
        val sounds = File(h.app.prefs.baseDir, "sounds/ru").apply { mkdirs() }
        // Each empty file's data source is mapped to its name, so the player callback can record
        // what was played.
        val files = listOf("beforetripcost", "announcefullcost", "aftertripcost", "сто", "восемьдесят", "рубль", "рубля", "рублей")
            .associateBy { DataSource.toDataSource(File(sounds, "$it.wav").apply { writeText("") }.path) }
        val played = CopyOnWriteArrayList<String>()
        // A duration of 1 ms and no preparation delay let every sound end at once, so the whole
        // announcement plays through.
        ShadowMediaPlayer.setMediaInfoProvider { source -> played += files.getValue(source); ShadowMediaPlayer.MediaInfo(1, 0) }

        val lat = 56.8585; val lon = 60.6010
        openOrderMeter(101, lat, lon)
        h.click("Старт")
        until("the tariff shown") { "Город" in h.texts() }
        fix(lat, lon)
        // 1 km, then 5 minutes standing: 2 are free, 3 idle at 5 a minute.
        val stand = drive(lat, lon, 5)
        drive(stand, lon, 30, moving = false)
        // 8 minutes of waiting: 5 free, 3 paid at 4 a minute (counted by the second's tick that passes the free time).
        advance(0, tick = true)
        h.click("Ожидание")
        advance(299, tick = true)
        // 299 + 181 = 480 s, which is 8 minutes. The tick at 299 s is still inside the 5 free
        // minutes.
        advance(181, tick = true)
        h.click("Ожидание")
        fix(stand, lon)
        drive(stand, lon, 5)
        advance(0, tick = true)
        // Boarding 100, 2 km 50, idle 15, waiting 12; rounded to 1 while running, to 10 at the end.
        assertCost("177 руб")
        h.click("Пауза")
        h.click("Стоп")
        assertCost("180 руб")
        h.waitUntil("the cost spoken") { "aftertripcost" in played }
        // 180 is spoken as "сто восемьдесят рублей"; "рубль" and "рубля" are there only so the
        // choice can be checked.
        assertEquals(listOf("beforetripcost", "announcefullcost", "сто", "восемьдесят", "рублей", "aftertripcost"), played)

        h.waitUntil("the trip sent") { h.server.trips.isNotEmpty() }
        val trip = h.server.trips.values.single().info
        assertEquals(101, trip.orderId)
        assertEquals("180", trip.cost)
        // 1 km before the standing and 1 km after; standing adds no distance.
        assertEquals(2.0, trip.distance.toDouble(), 0.01)
        until("the start sent") { h.server.received<PacketClientEventRequest>().any { it.event == PacketClientEventRequest.EVENT_TAXSTART && it.orderid == 101 } }
        assertTrue(h.server.received<PacketTerminalStateChanged>().isNotEmpty())
        assertTrue(h.server.account(123)!!.points.isNotEmpty())
    }

    @Test fun aFreeTripTakesTheChosenTariffAndIsKeptUntilTheServerAnswers() {
        h.startAtStands()
        h.click("Меню")
        h.click("Таксометр")
        h.click("ОТКРЫТЬ")
        h.waitFor<frmGPSMeter>()
        val lat = 56.8400; val lon = 60.6000
        fix(lat, lon)
        // Two tariffs and none chosen: the driver picks one.
        h.click("Старт")
        h.waitFor<frmButtonList>()
        h.click("Загород")
        h.waitFor<frmGPSMeter> { it.gpsMeter.mode == TripTracker.TrackerMode.active }
        until("the tariff shown") { "Загород" in h.texts() }
        fix(lat, lon)
        var at = drive(lat, lon, 3)
        // A fix with too few satellites in use is not counted.
        advance(10); fix(at + 0.2 * km, lon, 20f, used = 2)
        // 3 counted steps are 0.6 km; the 2-satellite fix adds nothing.
        assertEquals(0.6, meter.totalDistance, 0.01)
        // «Заезд»: a new route point, 50 more.
        h.click("Заезд")
        h.click("Добавить")
        // The next fix resumes from the last counted point, not from the ignored one.
        fix(at, lon)
        at = drive(at, lon, 2)
        advance(0, tick = true)
        // Boarding 200, 1 km at 30, the route point 50; the trip sent costs the minimum, 300.
        assertCost("280 руб")
        h.server.down = true
        h.click("Пауза")
        h.click("Стоп")
        h.click("Назад") // the route's screen, which the left button also opens on a free trip
        val uuid = h.app.prefs.tripUuid
        assertTrue(meter.tripSender.hasTrip(uuid))
        // With the server down for a second, the kept trip has still not arrived.
        Thread.sleep(1000)
        assertTrue(h.server.trips.isEmpty())
        h.server.down = false
        // Sending is retried without a new trip, so this allows for the retry interval.
        h.waitUntil("the kept trip sent", 30000) { h.server.trips[uuid] != null }
        val trip = h.server.trips[uuid]!!.info
        assertEquals("300", trip.cost)
        assertEquals(1.0, trip.distance.toDouble(), 0.01)
        assertEquals("Загород", trip.tariffName)
        h.waitUntil("the route point logged") { h.server.received<PacketAppLogEventRequest>().any { "«Заезд»" in it.message } }
    }

    @Test fun afterTheTripTheReceiptIsMadeTheClientRatedAndTheOrderFinished() {
        val lat = 56.8585; val lon = 60.6010
        openOrderMeter(102, lat, lon)
        h.click("Старт")
        fix(lat, lon)
        h.click("Пауза")
        h.click("Стоп")
        // Boarding 100 is under the minimum, 150.
        assertCost("150 руб")
        h.waitUntil("the trip sent") { h.server.trips.isNotEmpty() }
        // Cash: the server asks for a receipt; it is made (pending, then done) and shown.
        h.click("Чек")
        h.click("Ок")
        val url = "http://127.0.0.1:8080/check/${h.app.prefs.tripUuid}"
        h.waitFor<frmNews>()
        assertTrue("[$url]" in h.texts())
        // Two requests: the receipt pending, then done.
        assertEquals(2, h.server.received<PacketFiscalCheckRequest>().size)
        h.click("Закрыть")
        h.waitFor<frmGPSMeter>()
        // Back: the receipt is made, so on to the rating; then the order is finished.
        h.click("Назад")
        h.waitFor<frmRating>()
        h.click("5")
        h.waitFor<frmStoyanList>()
        assertEquals(0, Session.getInstance()!!.clientState.state)
        h.waitUntil("the rating sent") { h.server.received<PacketRatingRequest>().any { it.orderID == 102 && it.rating == 5 } }
    }

    @Test fun aRunningTripShowsItsCostOverOtherAppsAndSurvivesARestart() {
        val lat = 56.8250; val lon = 60.5800
        openOrderMeter(104, lat, lon)
        h.click("Старт")
        fix(lat, lon)
        val stand = drive(lat, lon, 5)
        drive(stand, lon, 18, moving = false)
        advance(0, tick = true)
        // Boarding 100, 1 km 25, 1 idle minute of 3 standing 5.
        assertCost("130 руб")

        // In the background, with the permission to draw over other apps, the cost shows in its own window.
        ShadowSettings.setCanDrawOverlays(true)
        h.home()
        // One more second lets the background redraw put up the cost window.
        advance(1)
        until("the cost over other apps") { overlayText() == "130 руб" }
        h.reopen()
        until("the overlay gone") { overlayText() == null }

        // The trip is saved as it runs; the app starts again and the Session restores it.
        val saved = System.currentTimeMillis()
        // Loops until the meter's last wait reset is newer than `saved`; the half second after
        // gives the running save time.
        while (meter.timeSinceWaitReset > System.currentTimeMillis() - saved) Thread.sleep(50)
        Thread.sleep(500)
        val old = meter
        // The server's clock is set to read what ServerClock reads now, so the restarted Session
        // keeps the moved-on time.
        h.server.clockShift = ServerClock.getNow().time - Date().time
        h.app.stopService(Intent(h.app, Session::class.java))
        h.settle()
        // The stopped meter hears the receiver no more.
        fix(lat, lon, used = 3)
        // The old meter still holds the 8 satellites of its last fix.
        assertEquals(8, old.satelliteCount)
        h.app.startService(Intent(h.app, Session::class.java))
        h.waitFor<frmGPSMeter> { it.gpsMeter !== old }
        assertEquals(TripTracker.TrackerMode.active, meter.mode)
        assertEquals(104, meter.tripNumber)
        advance(0, tick = true)
        assertCost("130 руб")
    }

    /**
     * The cost window is a LinearLayout whose second child holds the cost.
     */
    private fun overlayText(): String? = Shadow.extract<ShadowWindowManagerImpl>(h.app.getSystemService(WindowManager::class.java)).views
        .filterIsInstance<LinearLayout>().firstNotNullOfOrNull { (it.getChildAt(1) as? TextView)?.text?.toString()?.replace('\u00A0', ' ') }

    @Test fun whenTheFreeWaitingIsOverTheMeterStartsInPaidWaiting() {
        val lat = 56.8800; val lon = 60.5900
        h.startAtStands()
        h.server.pushState(123, 6, orderIdx = 105)
        h.waitFor<frmOrderAccept>()
        fix(lat, lon)
        h.click("Меню")
        h.click("Стою по адресу")
        h.waitFor<frmOrderAccept>()
        // Five minutes on, the client's free waiting is over: the order screen offers the taximeter for paid waiting.
        advance(300)
        h.waitUntil("the free waiting over") { "Бесплатное время ожидания вышло. Перейти в таксометр для запуска в режиме платного ожидания?" in h.texts() }
        h.click("Перейти")
        h.waitFor<frmGPSMeter>()
        // Left idle at the order for over 3 minutes, the taximeter goes back to the order screen.
        advance(181)
        until("the order screen") { h.top is frmOrderAccept }
        h.click("Такcометр")
        h.waitFor<frmGPSMeter>()
        fix(lat, lon)
        h.click("Платное ожидание")
        h.click("Запустить")
        h.waitFor<frmGPSMeter> { it.gpsMeter.mode == TripTracker.TrackerMode.active }
        assertTrue(meter.tripStarted)
        until("the start sent") { h.server.received<PacketClientEventRequest>().any { it.event == PacketClientEventRequest.EVENT_TAXSTART && it.orderid == 105 } }
        // Driving off while waiting: after 15 s more than 200 m away the driver is asked to end the waiting.
        fix(lat, lon)
        advance(10); fix(lat + 0.3 * km, lon, 15f)
        advance(20)
        // Each pass sends a new fix beyond 200 m, so the 15 s are timed on current fixes.
        until("the moving dialog") { fix(lat + 0.5 * km, lon, 15f); "Вы начали движение. Отключить режим ожидания?" in h.texts() }
        h.click("Отключить")
        assertFalse(meter.tripStarted)
    }
}
