/*
 * Tests pre-orders for driver 123: booking one from the list and cancelling the booking, failing
 * to book with the link down, booking offered ones and then answering the confirmation request,
 * and reading the order history. Screens are driven by their texts through the harness. The checks
 * look at the session's reserve orders, the colours of list rows, and the responses and events the
 * server recorded. openPreOrder opens a list row by its destination, which the list shows after an
 * arrow.
 */
package rhen.taxiandroid.ngui

import android.graphics.drawable.ColorDrawable
import lime.taxi.driver.id191.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rhen.taxiandroid.protocol.PacketClientEventRequest
import rhen.taxiandroid.protocol.PacketPredlagResponse

/** Issue 9: pre-orders (the list, booking, the dispatcher's offer, the confirmation) and the order history; driver 123. */
@RunWith(RobolectricTestRunner::class)
class PreOrdersTest {
    @get:Rule val h = AppHarness()
    private val session get() = h.app.prefs.session!!

    private fun openPreOrder(to: String) {
        // Rows are labelled with an arrow before the destination, so the click matches that full
        // text.
        h.click("-> $to")
        h.waitFor<frmReservOrderPredlag>()
    }

    @Test fun takingAPreOrderRemovesItFromTheFreeOnesTheServerGivesNextAndCancellingReturnsIt() {
        h.startAtStands()
        h.click("Меню")
        h.click("Предварит. заказы")
        h.waitFor<frmReservationOrderList> { "-> Аэропорт, терминал A" in h.texts() }
        openPreOrder("Аэропорт, терминал A")
        h.click("Бронь")
        h.waitFor<frmReservationOrderList>()
        // Booking sets takenreserve on the session's copy of order 201; refusing it later clears
        // the flag.
        assertTrue(session.reserveOrders.single { it.idx == 201 }.takenreserve)
        // The list reloads in the background: its row turns to the taken colour.
        val taken = listOf(R.color.Orange, R.color.Red_dark).map { h.app.getColor(it) }
        h.waitUntil("the row marked taken") {
            h.withText("-> Аэропорт, терминал A").any { (it.background as? ColorDrawable)?.color in taken }
        }
        openPreOrder("Аэропорт, терминал A")
        // On a booked pre-order the accept button carries the refusal label.
        assertEquals("Отказ", h.view<android.widget.Button>(ViewIds.btnAccept).text)
        h.click("Отказ")
        h.click("ОТКАЗ")
        h.waitFor<frmReservationOrderList>()
        assertFalse(session.reserveOrders.single { it.idx == 201 }.takenreserve)
    }

    @Test fun aBookingThatCannotBeSentClosesThePreOrderWithAnError() {
        // A fine note makes the booking of this order ask for a confirmation first; the other one
        // books at once.
        h.server.order(202)!!.apply { rec = rec.copy(fineInfo = "Штраф за отказ от брони") }
        h.startAtStands()
        h.click("Меню")
        h.click("Предварит. заказы")
        h.waitFor<frmReservationOrderList> { "-> Вокзальная пл., 1" in h.texts() }
        h.server.down = true
        // The session must notice the drop before booking, so each attempt fails when it tries to
        // send.
        h.waitUntil("the link to drop") { !session.isConnected }
        // Booked at once, and booked through the confirmation of the fine.
        for ((to, confirm) in listOf("Аэропорт, терминал A" to null, "Вокзальная пл., 1" to "ЗАБРОНИРОВАТЬ ЗАКАЗ")) {
            openPreOrder(to)
            h.click("Бронь")
            confirm?.let { h.click(it) }
            h.waitFor<frmMessage> { "Нет связи с сервером" in h.texts() }
            // A failed booking removes the pre-order screen; leaving the message returns to the
            // list for the next attempt.
            assertFalse(h.screens.any { it is frmReservOrderPredlag })
            h.waitUntil("the message's exit") { h.view<android.widget.Button>(ViewIds.exitButton).isEnabled }
            h.click(h.texts().first { it.startsWith("ВЫЙТИ") })
            h.waitFor<frmReservationOrderList>()
        }
    }

    @Test fun anOfferedPreOrderIsBookedThenItsConfirmationSendsTheEventAndItsRefusalTheCancel() {
        h.startAtStands()
        for (idx in listOf(202, 203)) {
            // Both orders get a rating count of 12, which the confirmation screen later shows.
            h.server.order(idx)!!.apply { rec = rec.copy(ratingCnt = 12) }
            h.server.offerOrder(123, idx, 30)
            h.waitFor<frmReservOrderPredlag> { "Бронь" in h.texts() }
            h.click("Бронь")
            h.waitFor<frmStoyanList>()
        }
        // Both offers were answered as accepted, which is how a booking from an offer is sent.
        assertEquals(listOf(true, true), h.server.received<PacketPredlagResponse>(123).map { it.isAccepted })
        // askPredvar makes the server ask for confirmation; refusing 202 sends do_PredvarCancel,
        // and confirming 203 sends do_PredvarSuccess and makes it the current order in state 6.
        h.server.askPredvar(123, 202)
        h.waitFor<frmReservOrderConfirm> { "Клиент: Зиновий" in h.texts() }
        h.click("Отказ")
        h.click("ОТКАЗ")
        h.waitFor<frmBlockByState> { "Бронь предварительного заказа снята" in h.texts() }
        h.click("Закрыть")
        h.waitFor<frmStoyanList>()
        h.server.askPredvar(123, 203)
        h.waitFor<frmReservOrderConfirm> { "Клиент: Ирина" in h.texts() }
        assertTrue(h.texts().containsAll(listOf("Регион: Северный", "12 оценок", "Откуда: ул. Северная, 15")))
        h.click("Подтвердить")
        h.waitFor<frmOrderAccept> { "Клиент: Ирина" in h.texts() }
        assertEquals(listOf("do_PredvarCancel 202", "do_PredvarSuccess 203"), h.server.received<PacketClientEventRequest>(123)
            .filter { it.event.startsWith("do_Predvar") }.map { "${it.event} ${it.orderid}" })
        assertEquals(6, session.clientState.state)
    }

    @Test fun theHistoryShowsTheFinishedOrdersAndTheDetailsOfOne() {
        h.startAtStands()
        h.click("Меню")
        h.click("История")
        h.click("История заказов")
        h.waitFor<frmFreeOrderList> { "-> ул. Гагарина, 12" in h.texts() }
        assertTrue("-> ул. Пушкина, 10" in h.texts())
        // Only finished orders appear, so a destination outside the history must be absent from
        // the list.
        assertFalse("-> ул. Северная, 15" in h.texts())
        h.click("-> ул. Гагарина, 12")
        h.waitFor<frmOrderHistory>()
        // The details screen shows the order's status, pickup, destination and client.
        assertTrue(h.texts().containsAll(listOf("Статус: 1", "Откуда: Вокзальная пл., 1", "Куда: ул. Гагарина, 12", "Клиент: Кирилл")))
    }
}
