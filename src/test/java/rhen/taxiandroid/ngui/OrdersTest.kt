/*
 * Drives order flows for driver 123 by clicking visible texts through the AppHarness rule and
 * waiting for the screen each step should lead to. After the clicks it checks two things: the
 * session's client state and the packets the harness server recorded. Server-side changes such as
 * pushState, offerOrder and editOrder are made between UI steps, so each wait has to follow the
 * change it expects to see. The private helpers prepare the device side: one reads and closes a
 * message screen, one feeds a satellite status and a location to the location manager, and one
 * installs apps whose activities answer an intent filter.
 */
package rhen.taxiandroid.ngui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.protocol.PacketClientEventRequest
import rhen.taxiandroid.protocol.PacketPredlagRequestAcc
import rhen.taxiandroid.protocol.PacketPredlagResponse
import java.util.Date

/** Issue 8: free orders, offers, the current order and its menu, the navigation chooser; driver 123 against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OrdersTest {
    /**
     * A new harness for each test; every helper and test reaches the app, the server, the screens
     * and the outgoing intents through it.
     */
    @get:Rule val h = AppHarness()
    /**
     * A getter, so each use reads the session the app holds at that moment; the !! makes the test
     * fail at once if there is none.
     */
    private val session get() = h.app.prefs.session!!

    /**
     * Takes the texts before leaving, because the screen is gone after the exit click; the test
     * waits until the exit button is enabled, then finds its label by prefix rather than by exact
     * text.
     */
    private fun dismissMessage(): List<String> {
        h.waitFor<frmMessage>()
        val texts = h.texts()
        h.waitUntil("the message's exit") { h.view<Button>(ViewIds.exitButton).isEnabled }
        h.click(h.texts().first { it.startsWith("ВЫЙТИ") })
        return texts
    }

    /** A fix from four satellites, as the device's GPS gives it. */
    private fun gpsFix(latitude: Double, longitude: Double) {
        // The Robolectric shadow of the location manager lets the test push a satellite status and
        // fixes to the app's listeners.
        val lm = shadowOf(h.app.getSystemService(LocationManager::class.java))
        val sats = GnssStatus.Builder()
        // Four GPS satellites numbered 1 to 4, each marked as used in the fix, at azimuths 0, 90,
        // 180 and 270 degrees.
        repeat(4) { sats.addSatellite(GnssStatus.CONSTELLATION_GPS, it + 1, 40f, 45f, 90f * it, true, true, true, false, 0f, false, 0f) }
        // The status is simulated before the location, so the satellites are already reported when
        // the fix arrives.
        lm.simulateGnssStatus(sats.build())
        // The fix has 5 m accuracy and the current time; settle then runs pending work so the app
        // has handled the fix before the test goes on.
        lm.simulateLocation(Location("gps").also { it.latitude = latitude; it.longitude = longitude; it.accuracy = 5f; it.time = Date().time })
        h.settle()
    }

    /** An app installed on the device whose activity answers the filter. */
    private fun install(pkg: String, label: String, filter: IntentFilter) {
        // Registers the package first, then an activity under it with the same label, then the
        // filter.
        val pm = shadowOf(h.app.packageManager)
        pm.installPackage(PackageInfo().also { it.packageName = pkg; it.applicationInfo = ApplicationInfo().also { a -> a.packageName = pkg; a.nonLocalizedLabel = label } })
        val component = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
        // CATEGORY_DEFAULT is added because activities only receive implicit intents started from
        // an activity if their filter declares that category.
        pm.addIntentFilterForActivity(component, filter.also { it.addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /**
     * Order 101 is taken by driver 124 while this driver has its offer open, so accepting it ends
     * in a refusal message; order 103 is then accepted and becomes the driver's order.
     */
    @Test fun aTakenFreeOrderBecomesTheClientsOrderAndLeavesTheListOneTakenElsewhereIsRefused() {
        h.startAtStands()
        h.click("Свободные")
        h.waitFor<frmFreeOrderList> { "ул. Пушкина, 10" in h.texts() }
        h.click("-> ул. Ленина, 25")
        h.waitFor<frmOrderPredlag> { "Клиент: Анна" in h.texts() }
        // State 6 on order 101 is pushed for another driver (124), not for 123.
        h.server.pushState(124, 6, orderIdx = 101)
        h.click("Принять")
        h.click("5 минут")
        // The refusal reaches the driver only as a message; dismissMessage returns its texts and
        // closes it, back to the free list.
        assertTrue("Заказ уже взят" in dismissMessage())
        h.waitFor<frmFreeOrderList>()
        h.click("ул. Пушкина, 10")
        h.waitFor<frmOrderPredlag> { "Клиент: Виктор" in h.texts() }
        h.click("Принять")
        h.click("5 минут")
        h.waitFor<frmOrderAccept> { "Клиент: Виктор" in h.texts() }
        // State 6 for order 103 with waiting 5: the minutes picked on the offer are stored as the
        // order's waiting time, and the order no longer counts as free.
        assertEquals(6, session.clientState.state)
        assertEquals(103, session.clientState.orderRecord.idx)
        assertEquals(5, session.clientState.orderRecord.waiting)
        assertFalse(session.freeOrders().any { it.idx == 103 })
    }

    /**
     * Three offers in turn: one declined through its confirmation, one left to expire and one
     * accepted; the server must get one response for each, in that order.
     */
    @Test fun anOfferOpensTheOfferScreenAcceptingSendsTheMinutesDecliningOrTimingOutTheRefusal() {
        h.startAtStands()
        // The third argument bounds how long the offer stays open: offer 104 below gets 1, closes
        // without any click and is answered as a refusal.
        h.server.offerOrder(123, 102, 30)
        h.waitFor<frmOrderPredlag> { "Клиент: Борис" in h.texts() }
        // By the time the offer screen shows, exactly one PacketPredlagRequestAcc from 123 has
        // reached the server.
        assertEquals(1, h.server.received<PacketPredlagRequestAcc>(123).size)
        h.click("Отказ")
        h.click("ОТКАЗ")
        h.waitFor<frmStoyanList>()
        h.server.offerOrder(123, 104, 1)
        h.waitFor<frmOrderPredlag> { "Клиент: Галина" in h.texts() }
        // No click here: the offer runs out and the stand list comes back.
        h.waitFor<frmStoyanList>()
        h.server.offerOrder(123, 101, 30)
        h.waitFor<frmOrderPredlag> { "Клиент: Анна" in h.texts() }
        h.click("Принять")
        h.click("7 минут")
        h.waitFor<frmOrderAccept> { "Клиент: Анна" in h.texts() }
        // Each response reads as order, accepted, minutes; a refusal by button and a refusal by
        // timeout both go as false with 0 minutes.
        assertEquals(listOf("102 false 0", "104 false 0", "101 true 7"),
            h.server.received<PacketPredlagResponse>(123).map { "${it.orderIdx} ${it.isAccepted} ${it.waitTime}" })
        assertEquals(101, session.clientState.orderRecord.idx)
    }

    /**
     * The link drops after Accept but before the minutes are picked, so the answer cannot be sent;
     * the app shows a no-connection message and removes the offer screen from the stack.
     */
    @Test fun anAnswerThatCannotBeSentClosesTheOfferWithAnError() {
        h.startAtStands()
        h.server.offerOrder(123, 102, 30)
        h.waitFor<frmOrderPredlag> { "Клиент: Борис" in h.texts() }
        h.click("Принять")
        h.server.down = true
        // The wait makes sure the session has noticed the drop before the minutes are clicked, so
        // the failure comes from sending.
        h.waitUntil("the link to drop") { !session.isConnected }
        h.click("7 минут")
        h.waitFor<frmMessage> { "Нет связи с сервером" in h.texts() }
        assertFalse(h.screens.any { it is frmOrderPredlag })
    }

    /**
     * State 12 shows an order awaiting confirmation; state 6 shows it accepted and follows edits.
     * The arrival is refused away from the pickup and accepted after a nearby GPS fix, and a
     * cancel leads to state 11 and then 0.
     */
    @Test fun arrivedAndCancelChangeTheStateTheServerPushesBack() {
        h.startAtStands()
        // Taken, awaiting the dispatcher: no distance yet, and Back returns to the stands.
        h.server.pushState(123, 12, orderIdx = 104)
        h.waitFor<frmOrderAccept> { "Таймер: Ждите подтверждения заказа" in h.texts() }
        assertTrue("Откуда: Рыночная ул., 5" in h.texts())
        h.click("Назад")
        h.waitFor<frmStoyanList>()
        h.server.pushState(123, 6, orderIdx = 101)
        h.waitFor<frmOrderAccept> { "Клиент: Анна" in h.texts() }
        // editOrder changes the server's record; seeing the new comment on screen shows the edit
        // reaches the open order.
        h.server.editOrder(101) { it.copy(comment = "Подъезд 3") }
        h.waitFor<frmOrderAccept> { "Комментарий: Подъезд 3" in h.texts() }
        // Away from the pickup the arrival is refused.
        h.click("Меню")
        h.click("Стою по адресу")
        assertTrue("Вы находитесь не по адресу!" in dismissMessage())
        // A fix near the order's pickup; after it, the same arrival request is accepted.
        gpsFix(56.8586, 60.6011)
        h.waitFor<frmOrderAccept>()
        h.click("Меню")
        h.click("Стою по адресу")
        // The arrival counts only once the server pushes the state back with waiting 5 and
        // substate 7, after exactly one arrival event has been sent.
        h.waitUntil("the state pushed back") { session.clientState.orderRecord.waiting == 5 }
        assertEquals(7, session.clientState.subState)
        assertEquals(1, h.server.received<PacketClientEventRequest>(123).count { it.event == PacketClientEventRequest.EVENT_ARRIVED })
        // The timer counts down from the pushed five minutes, so depending on the time already
        // passed it reads 04:xx or 05:xx.
        h.waitFor<frmOrderAccept> { h.texts().any { it.matches(Regex("Таймер: 0[45]:\\d\\d сек.")) } }
        h.click("Меню")
        // After arrival the item is disabled; the harness click throws with a message naming it,
        // which runCatching catches for the comparison.
        assertEquals("'Стою по адресу' is disabled", runCatching { h.click("Стою по адресу") }.exceptionOrNull()?.message)
        // The menu's timer thread enables «Снять заказ»: the driver waits to see it enabled.
        h.waitUntil("'Снять заказ' enabled") {
            // Any view with this text that is enabled ends the wait; the click below finds the
            // item by prefix.
            h.withText("Снять заказ").any { it.isEnabled }
        }
        h.click(h.texts().first { it.startsWith("Снять заказ") })
        h.click("СНЯТЬ ЗАКАЗ")
        // Cancelling leads to state 11 and its blocking screen; closing that screen returns the
        // client to state 0 and the stands.
        h.waitFor<frmBlockByState> { "Заказ снят" in h.texts() }
        assertEquals(11, session.clientState.state)
        h.click("Закрыть")
        h.waitFor<frmStoyanList>()
        assertEquals(0, session.clientState.state)
    }

    /**
     * One count per plural ending: 1 and 21 take one form, 3 another, and 12 and 111 a third, so
     * the teens are told apart from numbers that end in 1.
     */
    @Test fun theRatingCountTakesTheRussianPlural() {
        h.startAtStands()
        for ((idx, count, text) in listOf(Triple(101, 1, "1 оценка"), Triple(102, 3, "3 оценки"), Triple(104, 12, "12 оценок"),
                Triple(105, 21, "21 оценка"), Triple(106, 111, "111 оценок"))) {
            // The server's record for the order is replaced by a copy with the new count before
            // the offer is sent, so the screen shows that count.
            h.server.order(idx)!!.apply { rec = rec.copy(ratingCnt = count) }
            h.server.offerOrder(123, idx, 30)
            h.waitFor<frmOrderPredlag> { text in h.texts() }
        }
    }

    /**
     * One app answers geo VIEW intents, the other a navigator action; the route chooser lists
     * both, and the remembered choice later opens the maps app without asking.
     */
    @Test fun theRouteOffersTheInstalledNavigatorsAndRemembersTheChoice() {
        install("com.example.maps", "Карты", IntentFilter(Intent.ACTION_VIEW).also { it.addDataScheme("geo") })
        install("ru.yandex.yandexnavi", "Навигатор", IntentFilter("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP"))
        h.startAtStands()
        // The main menu's map has no point: the maps app opens on its map.
        h.click("Меню")
        h.click("Карта")
        h.click("Карты")
        // With no point, the map opens on geo:0,0 in the chosen package; h.outside records the
        // intents that leave the app.
        assertEquals("com.example.maps geo:0,0", h.outside.single().let { "${it.`package`} ${it.dataString}" })
        h.server.pushState(123, 6, orderIdx = 102)
        h.waitFor<frmOrderAccept>()
        h.click("Меню")
        h.click("Маршрут")
        // The address chooser lists the order's pickup and its destinations; the test waits until
        // the second destination shows.
        h.waitFor<frmChooseAddress> { "Куда 2: ул. Садовая, 7" in h.texts() }
        h.click("Куда 1: пр. Мира, 40")
        assertTrue(h.texts().containsAll(listOf("Карты", "Навигатор")))
        // Ticking this before picking an app makes later routes skip the app chooser.
        h.click("Запомнить выбор")
        h.click("Карты")
        assertEquals("com.example.maps", h.outside.last().`package`)
        // The geo URI starts with the destination's coordinates, followed by a query after q=.
        assertTrue(h.outside.last().dataString!!.startsWith("geo:56.844,60.653?q="))
        h.waitFor<frmGpsMeterMenu>()
        h.click("Маршрут")
        h.click("Откуда: Вокзальная пл., 1")
        // The third outgoing intent comes straight from picking the pickup, with no app chooser in
        // between, so the remembered choice was used.
        assertEquals(3, h.outside.size)
        assertTrue(h.outside.last().dataString!!.startsWith("geo:56.8585,60.601?q="))
    }
}
