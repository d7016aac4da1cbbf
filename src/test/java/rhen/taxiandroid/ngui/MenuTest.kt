/*
 * Checks the driver app's main menu, its status bar and its blocked-state screen by driving the UI
 * as account 123 and then checking both the screen and what the `DispatchServer` has recorded.
 * Most tests start at the stand list, change state on the server side (pushed states, order
 * status, account flags) and wait for the screen or the packets to follow. One test instead logs
 * in by hand after installing a package the server lists as incompatible.
 */
package rhen.taxiandroid.ngui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import lime.taxi.driver.id191.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketLoginRequest
import rhen.taxiandroid.protocol.PacketMessageToServer
import standin.DispatchServer

/** The main menu, the status bar and the blocked-state screen, from the login against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MenuTest {
    /**
     * JUnit makes a new `MenuTest`, and so a new rule, for every test method, so nothing held here
     * carries over between tests.
     */
    @get:Rule val h = AppHarness()

    /** The titles of the menu's cells, two a row, the rows out of view included. */
    private fun entries(): List<String> {
        // Builds each row's view from the adapter rather than reading the grid's children, so rows
        // scrolled out of view are counted too; the 14 titles expected below come from 7 rows.
        val grid = h.view<GridView>(R.id.menuGrid)
        return (0 until grid.count).flatMap { row ->
            val cells = grid.adapter.getView(row, null, grid)
            // The first button is read before the second to keep the left-to-right reading order;
            // hidden buttons, as in a last row with one entry, are dropped.
            listOf(R.id.firstButton, R.id.secondButton).map { cells.findViewById<Button>(it) }
                .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        }
    }

    @Test fun theMenuListsItsEntriesAndAConfirmedExitStopsTheSession() {
        h.startAtStands()
        h.click("Меню")
        // The stand-in's settings: tariffs, pay by card, meet orders, two districts; no photo inspection due.
        assertEquals(listOf("Сообщение диспетчеру", "Предварит. заказы", "Таксометр", "Карта", "Выход", "Тревога",
            "Пополнить баланс", "Личный кабинет", "Звук свободных заказов", "История", "Режим", "Заказы со встречей",
            "Предварительные заказы для автомобилей", "Регион: Центр"), entries())
        // The first tap opens the confirmation and the upper-case button confirms it; the session
        // is not stopped without the second tap.
        h.click("Выход")
        h.click("ВЫХОД")
        // Closed screens do not yet prove the server link is gone, so the client count is waited
        // on separately before the session is checked.
        h.waitUntil("every screen to close") { h.screens.isEmpty() }
        h.waitUntil("the link to close") { h.server.clientCount == 0 }
        assertFalse(Session.getInstance()!!.isConnected)
    }

    /**
     * The first alarm is raised from the menu and the second from the stand list after going back;
     * `pozivnoy` -2 with `isForDisp` marks an alarm, and requiring exactly 2 catches both a lost
     * and a doubled alarm.
     */
    @Test fun anAlarmFromTheMenuOrTheStandListReachesTheDispatcher() {
        h.startAtStands()
        h.click("Меню")
        h.click("Тревога")
        h.click("ТРЕВОГА")
        h.click("Назад")
        h.click("Тревога")
        h.click("ТРЕВОГА")
        h.waitUntil("two alarms") {
            h.server.received<PacketMessageToServer>(123)
                .count { it.pozivnoy == -2 && it.isForDisp && it.message == "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!" } == 2
        }
    }

    @Test fun theAutoFlagsReachTheServerAndStayAsTheyWereWhenTheLinkIsDown() {
        h.startAtStands()
        h.click("Меню")
        h.click("Заказы со встречей")
        h.click("Принимать")
        h.waitUntil("the flag") { h.server.account(123)!!.meetForAuto }
        assertTrue(h.app.prefs.isMeetOrderForAuto)
        // Once the link is no longer online, changing the second flag must show the error toast
        // and leave the stored preference false.
        h.server.close()
        h.waitUntil("the link to drop") { h.app.prefs.session!!.state != Session.STATE_ONLINE }
        h.click("Предварительные заказы для автомобилей")
        h.click("Принимать")
        assertEquals("Ошибка при обращение к серверу!", ShadowToast.getTextOfLatestToast())
        assertFalse(h.app.prefs.isPredvarOrderForAuto)
    }

    @Test fun theBlockedScreenForAClosedShiftSendsTheOpenShiftLogin() {
        h.startAtStands()
        // State 1 is shown as a closed shift; opening it must send a login with `isNeedOpenSmena`
        // set and open the shift in the server's account.
        h.server.pushState(123, 1)
        h.waitFor<frmBlockByState>()
        assertEquals("Смена закрыта", h.view<TextView>(R.id.tvMessage).text.toString())
        h.click("Открыть смену")
        h.waitFor<frmStoyanList>()
        assertTrue(h.server.received<PacketLoginRequest>(123).last().isNeedOpenSmena)
        assertTrue(h.server.account(123)!!.shiftOpen)
    }

    /**
     * After state 11 the blocked screen closes back to the stand list, but after state 151 it
     * closes to the taximeter, and the client state ends at 0.
     */
    @Test fun theBlockedScreenClosesACancelledOrderAndAReserveRefusedOnTheTaximeter() {
        h.startAtStands()
        h.server.pushState(123, 11)
        h.waitFor<frmBlockByState>()
        h.click("Закрыть")
        h.waitFor<frmStoyanList>()
        h.server.pushState(123, 151)
        h.waitFor<frmBlockByState>()
        h.click("Закрыть")
        h.waitFor<frmGPSMeter>()
        assertEquals(0, h.app.prefs.session!!.clientState.state)
    }

    @Test fun anIncompatibleAppBlocksWithItsNameAndOpensItsSettings() {
        // Installed on the device; the manifest's QUERY_ALL_PACKAGES lets the app see it.
        shadowOf(h.app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.cheat"; applicationInfo = ApplicationInfo().apply { packageName = "com.example.cheat" }
        })
        // Entries are separated by ';' and each is package|name; only the installed package's name
        // may appear in the message.
        h.server.incompatiblePrograms = "com.example.other|Другое;com.example.cheat|Накрутка заказов"
        h.start()
        h.logIn(123, "12345", "1111")
        h.waitFor<frmBlockByState>()
        assertTrue("Ошибка при запуске программы. Обнаружено несовместимое приложение 'Накрутка заказов'." in h.texts())
        h.click("Настройка")
        assertEquals(Uri.parse("package:com.example.cheat"), h.outside.last().data)
    }

    /**
     * The count starts at 2. Reserving order 202 for crew 124 and pushing the stands drops it to
     * 1. Reserving 201 for 123 and pushing state 0 hides the count behind the green clock.
     */
    @Test fun theStatusBarShowsThePushedPreOrderCountOrTheConfirmedOrderClock() {
        h.startAtStands()
        val count = { h.view<TextView>(R.id.predvarCountText) }
        assertEquals("2", count().text.toString())
        // Another crew books a pre-order of the district: the server pushes the new count.
        h.server.order(202)!!.apply { status = DispatchServer.RESERVED; driver = 124 }
        h.server.pushStands()
        h.waitUntil("the new count") { count().text.toString() == "1" }
        // The driver's own booking is a confirmed order in the queue: the green clock, no count.
        h.server.order(201)!!.apply { status = DispatchServer.RESERVED; driver = 123 }
        h.server.pushState(123, 0)
        h.waitUntil("the clock") { count().visibility == View.INVISIBLE }
        assertEquals(R.drawable.clock_green, shadowOf(h.view<ImageView>(R.id.clockIcon).drawable).createdFromResId)
    }
}
