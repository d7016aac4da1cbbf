/*
 * Robolectric tests of the Session against the harness's dispatch server: each test starts the app
 * and logs in, then checks reconnecting after the link drops and the screens that pushed packets
 * open.
 */
package rhen.taxiandroid.comm

import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rhen.taxiandroid.ngui.AppHarness
import rhen.taxiandroid.ngui.frmBlockByState
import rhen.taxiandroid.ngui.frmMessage
import rhen.taxiandroid.ngui.frmStoyanList
import rhen.taxiandroid.protocol.PacketLoginRequest

/** The Session keeps the link to the server and follows what it pushes; logged in as 123 first. */
@RunWith(RobolectricTestRunner::class)
class SessionLinkTest {
    /**
     * As a JUnit rule, the harness is closed after each test, which also closes its server.
     */
    @get:Rule val h = AppHarness()

    /**
     * Counts the login requests the server has received, so a test can notice a new one.
     */
    private fun logins() = h.server.received<PacketLoginRequest>().size

    @Before fun logIn() {
        h.start()
        h.logIn(123, "12345", "1111")
        h.waitFor<frmStoyanList>()
    }

    @Test fun afterTheServerDropsTheLinkTheAppLogsInAgain() {
        val before = logins()
        h.server.dropClients()
        // The count is taken before the drop so that the first login is not counted; the test
        // waits for a new login and a connected Session.
        h.waitUntil("a new login") { logins() > before && Session.getInstance()!!.isConnected }
        assertTrue(h.top is frmStoyanList)
    }

    @Test fun aPushedStateOpensItsScreenAndAMessageShows() {
        h.server.pushState(123, 3, "Работа заблокирована: техосмотр")
        h.waitFor<frmBlockByState>()
        // The pushed text must appear among the visible texts of the opened screen.
        assertTrue("Работа заблокирована: техосмотр" in h.texts())
        h.server.pushMessage(123, "Диспетчер", "Подъезжайте к вокзалу")
        h.waitFor<frmMessage>()
        assertTrue(h.texts().containsAll(listOf("Диспетчер", "Подъезжайте к вокзалу")))
    }
}
