/*
 * Checks the driver's messaging as account 123: template and typed messages sent to the dispatcher
 * or to another crew, the message history, push messages and the personal account's web pages.
 * Messages reach the server as `PacketMessageToServer`, reduced by `sent()` to text, call sign and
 * dispatcher flag so whole sequences can be compared. The web-page test also answers HTTP auth
 * requests through the small `Auth` handler at the end and compares what it recorded.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.widget.TextView
import lime.taxi.driver.id191.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.protocol.PacketFCMTokenRequest
import rhen.taxiandroid.protocol.PacketMessageToServer
import rhen.taxiandroid.system.LimeFirebaseMessagingService

/** Messages to and from the dispatcher, their history, the personal account's pages and push messages; logged in as 123. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @get:Rule val h = AppHarness()

    /**
     * Waiting for the main menu before the tap makes sure the item is looked for on that screen
     * and not on the one being left.
     */
    private fun menu(item: String) {
        h.click("Меню")
        h.waitFor<frmMainMenu>()
        h.click(item)
    }

    /**
     * A message to the dispatcher shows here as (text, -1, true) and one to crew 124 as (text,
     * 124, false), as the tests below expect.
     */
    private fun sent() = h.server.received<PacketMessageToServer>(123).map { Triple(it.message, it.pozivnoy, it.isForDisp) }

    @Test fun aTemplateMessageReachesTheServer() {
        h.startAtStands()
        menu("Сообщение диспетчеру")
        h.waitFor<frmMessageList>()
        h.click("Подъезжаю")
        h.waitFor<frmConfirmation>()
        h.click("ОТПРАВИТЬ")
        // Comparing the whole list also fails if the template is sent twice.
        h.waitUntil("the message at the server") { sent() == listOf(Triple("Подъезжаю", -1, true)) }
    }

    private fun other(text: String) {
        menu("Сообщение диспетчеру")
        h.click("Другое")
        h.waitFor<frmInputText>()
        h.view<TextView>(R.id.edText).text = text
    }

    /**
     * The second message checks the crew field: "12а" is not accepted and the input screen stays
     * open, while "124" is sent and also lands in that account's history.
     */
    @Test fun otherSendsTheTypedTextToTheDispatcherOrACrew() {
        h.startAtStands()
        other("Пробка на мосту, буду через 10 минут")
        h.click("Отправить")
        h.click("ОТПРАВИТЬ")
        h.waitUntil("the typed text at the server") { sent() == listOf(Triple("Пробка на мосту, буду через 10 минут", -1, true)) }
        other("Жду на парковке")
        h.click("Экипажу")
        h.view<TextView>(R.id.edEkip).text = "12а"
        h.click("Отправить")
        assertTrue(h.top is frmInputText)
        h.view<TextView>(R.id.edEkip).text = "124"
        h.click("Отправить")
        h.click("ОТПРАВИТЬ")
        h.waitUntil("the crew's message") { sent().last() == Triple("Жду на парковке", 124, false) }
        assertEquals("Жду на парковке", h.server.account(124)!!.history.last().body)
    }

    /**
     * On order 101, in state 6, this template dials the client's number instead of sending
     * anything, so no message reaches the server.
     */
    @Test fun onAnOrderConnectMeWithTheClientDialsTheClient() {
        h.startAtStands()
        h.server.pushState(123, 6, orderIdx = 101)
        h.waitFor<frmOrderAccept>()
        h.click("Меню")
        h.click("Сообщение диспетчеру")
        h.click("Соедините меня с клиентом")
        h.click("ОТПРАВИТЬ")
        assertEquals(listOf("tel:+79001112233"), h.dialed)
        assertTrue(sent().isEmpty())
    }

    @Test fun theMessageHistoryShowsTheServersMessagesAndATappedOneOpens() {
        h.startAtStands()
        menu("История")
        h.waitFor<frmHistory>()
        h.click("История сообщений")
        h.waitFor<frmMessageHistory> { "Подъезжаю" in h.texts() }
        assertTrue(h.texts().containsAll(listOf("Диспетчер:", "Добро пожаловать на смену", "Вы:", "Подъезжаю")))
        // A message sent from the history shows in it on the way back.
        h.click("Новое сообщение")
        h.click("Задерживаюсь")
        h.click("ОТПРАВИТЬ")
        h.waitFor<frmMessageHistory> { "Задерживаюсь" in h.texts() }
        h.click("Добро пожаловать на смену")
        h.waitFor<frmMessage>()
        val m = h.server.account(123)!!.history.first()
        assertTrue(h.texts().containsAll(listOf("${m.msgDate} - Диспетчер", "Добро пожаловать на смену")))
    }

    @Test fun aPushMessageOpensFrmFcmMessageWithItsTextAfterTheTokenIsRegistered() {
        h.startAtStands()
        h.waitUntil("the push token at the server") { h.server.account(123)!!.fcmToken.isNotEmpty() }
        // `single()` fails if the token was sent more than once, and it must match the token kept
        // in prefs.
        assertEquals(h.app.prefs.fcmToken, h.server.received<PacketFCMTokenRequest>(123).single().token)
        h.app.startService(Intent(h.app, LimeFirebaseMessagingService::class.java)
            .putExtra("from", "standin-sender").putExtra("title", "Новости службы").putExtra("body", "С понедельника новый тариф"))
        h.waitFor<frmFcmMessage>()
        assertTrue(h.texts().containsAll(listOf("Новости службы", "С понедельника новый тариф")))
    }

    @Test fun frmNewsLoadsThePageOfItsShowtypeFromTheServersWebBase() {
        // Breaking news 7 is unread at login, so it opens before the stand list; marking it read
        // is stored per id in prefs.
        h.server.breakingNewsId = 7
        h.start()
        h.logIn(123, "12345", "1111")
        // Unread breaking news opens over the first stand list (showtype 2), with its "read" box.
        h.waitFor<frmNews>()
        assertEquals("http://127.0.0.1:8080/autocabinet/fullnews?idx=7", shadowOf(h.view<WebView>(R.id.webView)).lastLoadedUrl)
        h.click("Прочитано")
        assertTrue(h.app.prefs.isBreakingNewsViewed(7))
        h.click("Закрыть")
        menu("Личный кабинет")
        val web = h.waitFor<frmNews>().findViewById<WebView>(R.id.webView)
        assertEquals("http://127.0.0.1:8080/autocabinet/news", shadowOf(web).lastLoadedUrl)
        // The account's pages ask for the call sign and session key, for their realm on the web base's host only.
        val answers = listOf("127.0.0.1:8080", "example.org:8080").map { host ->
            Auth().also { shadowOf(web).webViewClient.onReceivedHttpAuthRequest(web, it, host, "Contacts Realm via Digest Authentication") }.answer
        }
        assertEquals(listOf("123:${h.app.prefs.sessionKey}", "cancel"), answers)
    }

    /**
     * Records which answer the page client gave; it stays "" if neither `proceed` nor `cancel` was
     * called.
     */
    private class Auth : HttpAuthHandler() {
        var answer = ""
        override fun proceed(username: String, password: String) { answer = "$username:$password" }
        override fun cancel() { answer = "cancel" }
    }
}
