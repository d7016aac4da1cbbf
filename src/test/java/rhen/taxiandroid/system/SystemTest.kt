/*
 * Drives the app under Robolectric through AppHarness, which here starts it, clicks by visible
 * text, waits for a given activity and holds the dispatch and web servers the tests steer
 * (h.server, h.web). JUnit builds a new test instance, and so a new harness through the rule, for
 * each test, so no test sees another's settings or server state. Settings and login go through the
 * real screens, and the assertions read the outcome back from stored preferences, the root logger,
 * files on disk, the server's packet log or the activity's theme.
 */
package rhen.taxiandroid.system

import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.ImageView
import lime.taxi.driver.id191.R
import org.apache.log4j.Level
import org.apache.log4j.Logger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.AppHarness
import rhen.taxiandroid.ngui.frmAbout
import rhen.taxiandroid.ngui.frmMainMenu
import rhen.taxiandroid.ngui.frmOrderAccept
import rhen.taxiandroid.ngui.frmPrefs
import rhen.taxiandroid.ngui.frmStart
import rhen.taxiandroid.ngui.frmStoyanList
import rhen.taxiandroid.protocol.PacketAppLogEventRequest
import rhen.taxiandroid.protocol.PacketClientEventRequest
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest
import rhen.taxiandroid.protocol.PacketLoginRequest
import rhen.taxiandroid.system.logdb.LogConfigurator
import java.io.File
import java.time.Instant
import java.util.Date
import java.util.TimeZone

/** Settings, About and the remote log's settings, the update check and file sync at the start, the event log across a lost link, the day/night theme. */
@RunWith(RobolectricTestRunner::class)
class SystemTest {
    @get:Rule val h = AppHarness()

    @Test fun settingsSavedInFrmPrefsAreWhatAppSettingsReadsAndAScannedCodeFillsThem() {
        h.start()
        h.click("Настройки")
        // The QR import's row shows its icon.
        val qr = h.withText("Настройки из QR-кода")
        // The icon sits two levels above the title's text view, so the lookup climbs to the row
        // before searching for R.id.icon; a null drawable means the row shows no icon.
        assertNotNull((qr.single().parent.parent as View).findViewById<ImageView>(R.id.icon).drawable)
        h.click("Ориентация экрана")
        h.click("Альбомная")
        // The scanned text is "lime" followed by pipe-separated key=value pairs; the summary
        // asserted below shows poz as the call sign, pwd masked, colCn as columns and rowCn as
        // rows.
        h.scanResult = "lime|poz=321|pwd=secret|colCn=3|rowCn=6"
        h.click("Настройки из QR-кода")
        assertTrue("Позывной: 321\nПароль: ******\nКол-во столбцов: 3\nКол-во строк: 6" in h.texts())
        h.click("Сохранить")
        // Saving leads back to frmStart, so the values are written before loadPreferences reads
        // them back.
        h.waitFor<frmStart>()
        // Read back from the stored settings, as at the next start.
        val prefs = h.app.prefs.apply { loadPreferences() }
        // The scanned 321, 3 and 6 land in their fields, while orientation 1 comes from the
        // Альбомная choice made before the scan, so the scan leaves orientation alone.
        assertEquals(listOf(321, 3, 6, 1), listOf(prefs.callSign, prefs.colCount, prefs.rowCount, prefs.orientation))
        assertEquals("secret", prefs.password)
    }

    @Test fun aboutOpensAndClosesAndTheServersLogSettingsReachTheRemoteLog() {
        h.start()
        h.click("О программе")
        h.waitFor<frmAbout>()
        h.click("Закрыть")
        h.waitFor<frmStart>()
        // Call sign 123 with password 12345 is the dispatch server's first account, whose only
        // driver needs PIN 1111, so the login gets through to the stands list.
        h.logIn(123, "12345", "1111")
        h.waitFor<frmStoyanList>()
        // The settings packet's log level and web base: the remote log posts to the stand-in's upload path.
        assertEquals(Level.INFO, Logger.getRootLogger().level)
        assertEquals("http://127.0.0.1:${h.web.port}/autocabinet/uploadlog", LogConfigurator.getInstance().readSendUrl())
    }

    @Test fun aFileListedWithAnotherHashIsDownloadedAndCheckedAndAnUnchangedOneIsLeft() {
        // beep.wav already matches the web copy, accept.wav holds three other bytes and free.wav
        // is absent, giving one unchanged, one changed and one new file.
        val sounds = File(h.app.prefs.baseDir, "sounds").apply { mkdirs() }
        File(sounds, "beep.wav").writeBytes(h.web.files["sounds/beep.wav"]!!)
        File(sounds, "accept.wav").writeBytes(byteArrayOf(1, 2, 3))
        // A newer version on the web side makes the app show its update toast, and the test waits
        // on that toast as the point where the file check has finished.
        h.web.version = "5.0.51"
        h.start()
        h.waitUntil("the download") { ShadowToast.showedToast("Доступна новая версия 5.0.51") }
        assertArrayEquals(h.web.files["sounds/accept.wav"], File(sounds, "accept.wav").readBytes())
        assertArrayEquals(h.web.files["sounds/free.wav"], File(sounds, "free.wav").readBytes())
        // The request log shows accept.wav was fetched and beep.wav was not, so an unchanged file
        // is left without a download.
        assertTrue("GET /taxiandroid/sounds/accept.wav" in h.web.requests)
        assertFalse("GET /taxiandroid/sounds/beep.wav" in h.web.requests)
    }

    @Test fun eventsQueuedWhileOfflineAreSentAfterTheReconnect() {
        h.start()
        h.logIn(123, "12345", "1111")
        h.waitFor<frmStoyanList>()
        // The server acts on a client event only for the order it holds as the driver's, so order
        // 101 is made this driver's before anything is queued.
        h.server.pushState(123, PacketClientStateChangedRequest.CLIENT_STATE_ORDER, orderIdx = 101)
        h.waitFor<frmOrderAccept>()
        // While down, the server drops every link and closes each new one at once, so the session
        // sees the link as lost.
        h.server.down = true
        val session = Session.getInstance()!!
        h.waitUntil("the link to drop") { !session.isConnected }
        // At the place, and a pause in the taximeter's log, while the server is out of reach.
        session.sendArrived()
        session.sendAppLog(PacketAppLogEventRequest(101, Instant.now().toEpochMilli(), PacketAppLogEventRequest.TYPE_PAUSE, "Нажата кнопка «Пауза»"))
        // No packet can reach the server while it is down, so everything past this mark was sent
        // after the reconnect.
        val mark = h.server.receivedPackets.size
        h.server.down = false
        // The app log packet is awaited first; then the arrival for order 101 must come after the
        // new login, which shows both events were held through the outage and sent over the new
        // session.
        h.waitUntil("the reconnect and the queued events", 60000) { h.server.received<PacketAppLogEventRequest>().isNotEmpty() }
        val sent = h.server.receivedPackets.drop(mark).map { it.packet }
        val arrived = sent.indexOfFirst { it is PacketClientEventRequest && it.event == PacketClientEventRequest.EVENT_ARRIVED }
        assertTrue(arrived > sent.indexOfFirst { it is PacketLoginRequest } && (sent[arrived] as PacketClientEventRequest).orderid == 101)
        assertEquals("Нажата кнопка «Пауза»", h.server.received<PacketAppLogEventRequest>().single().message)
    }

    /**
     * Feeds the LocationManager a GPS fix in Yekaterinburg whose time is the given UTC instant;
     * between calls only that time changes, and the theme test expects the day or night choice to
     * follow it.
     */
    private fun fix(utc: String) = shadowOf(h.app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply { latitude = 56.84; longitude = 60.6; accuracy = 5f; time = Instant.parse(utc).toEpochMilli() })

    @Test fun autoThemePicksDayOrNightByTheSunTimesForThePlaceAndHour() {
        h.start()
        h.logIn(123, "12345", "1111")
        val stands = h.waitFor<frmStoyanList>()
        h.click("Меню")
        h.waitFor<frmMainMenu>()
        h.click("Режим")
        h.click("Автоматически")
        // Choosing Автоматически recreates the stands screen, so the test waits for an instance
        // other than the one it had.
        val auto = h.waitFor<frmStoyanList> { it !== stands }
        assertEquals("auto", h.app.prefs.themeMode)
        // Yekaterinburg (56.84 N, 60.6 E) on 21 December: the sun is up from about 05:00 to 10:50 UTC.
        fix("2026-12-21T14:00:00Z")
        val night = h.waitFor<frmStoyanList> { it !== auto }
        assertEquals(R.style.NightTheme, shadowOf(night).callGetThemeResId())
        // 08:00 UTC falls between sunrise and sunset, so the screen is recreated again with
        // DayTheme.
        fix("2026-12-21T08:00:00Z")
        val day = h.waitFor<frmStoyanList> { it !== night }
        assertEquals(R.style.DayTheme, shadowOf(day).callGetThemeResId())
        // 09:00 UTC is still day, so the theme does not change and the day screen must stay on top
        // without another recreation.
        fix("2026-12-21T09:00:00Z")
        h.settle()
        assertTrue(h.top === day)
    }

    /**
     * Sunrise and sunset are compared as instants, so asking for the same date with GMT or with
     * Yekaterinburg's zone, five hours ahead, must give equal Date values.
     */
    @Test fun theSunTimesAskedInTheLocalZoneAreTheSameMomentsAsInGmt() {
        val sun = SunTimeCalculator(); val at = Date.from(Instant.parse("2026-12-21T08:00:00Z"))
        val gmt = TimeZone.getTimeZone("GMT"); val local = TimeZone.getTimeZone("Asia/Yekaterinburg")
        assertEquals(sun.getSunrise(56.84, 60.6, at, gmt), sun.getSunrise(56.84, 60.6, at, local))
        assertEquals(sun.getSunset(56.84, 60.6, at, gmt), sun.getSunset(56.84, 60.6, at, local))
    }
}
