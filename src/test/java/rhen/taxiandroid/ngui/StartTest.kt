/*
 * Runs the app from its launcher through the harness and covers five cases. They are the licence
 * screen, login with a wrong and a right PIN, the checks frmAuth makes before asking the server,
 * re-login after the server drops the session, and opening a closed shift. Each account number
 * picks a different server-side case: 123 checks the PIN, 124 starts with no vehicle or driver
 * chosen, and 125 has its shift closed.
 */
package rhen.taxiandroid.ngui

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import lime.taxi.driver.id191.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rhen.taxiandroid.protocol.PacketCreateSessionRequest

/** From the launcher: the licence, then login against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val h = AppHarness()

    @Test fun licenceComesFirstAndDeclineEndsTheApp() {
        h.launch()
        h.waitFor<frmLicenseInfo>()
        h.click("Отклонить")
        // Declining closes every screen and leaves the licence still required.
        h.waitUntil("the app to end") { h.screens.isEmpty() }
        assertTrue(h.app.prefs.isLicenseNeeded)
    }

    @Test fun goodPinReachesTheStandListAndWrongPinIsRefused() {
        h.start()
        h.logIn(123, "12345", "9999")
        // frmAuth is opened again with retcode 3 in its intent, which comes with the wrong-PIN
        // text.
        h.waitFor<frmAuth> { it.intent.getIntExtra("retcode", 0) == 3 }
        assertTrue("Неверный пин-код водителя!" in h.texts())
        h.view<TextView>(R.id.edPIN).text = "1111"
        h.click("Войти")
        h.waitFor<frmStoyanList>()
        assertTrue(h.app.prefs.session!!.isConnected)
    }

    @Test fun anEmptyChoiceIsRefusedAndTheSavedOneComesBackWithItsPin() {
        h.start()
        h.setAccount(124, "12345")
        h.click("Подключиться")
        h.waitFor<frmAuth>()
        // The number of session requests so far; the local checks below must not add any.
        val asked = h.server.received<PacketCreateSessionRequest>().size
        h.click("Войти")
        // The checks come in order: the vehicle error first, then with a vehicle the driver error,
        // then with both a prompt for the PIN.
        assertEquals(View.VISIBLE, h.view<View>(R.id.lblVehicleError).visibility)
        h.view<Spinner>(R.id.cboxVehicle).setSelection(1)
        h.click("Войти")
        assertEquals(View.VISIBLE, h.view<View>(R.id.lblDriverError).visibility)
        h.view<Spinner>(R.id.cboxDriver).setSelection(1)
        // settle runs pending work after the driver is selected and before the next click.
        h.settle()
        h.click("Войти")
        assertTrue("Необходимо ввести пин-код!" in h.texts())
        assertEquals(asked, h.server.received<PacketCreateSessionRequest>().size)
        h.view<TextView>(R.id.edPIN).text = "2222"
        h.click("Войти")
        h.waitFor<frmStoyanList>()
        // The server forgets the session and refuses the next login for a while: frmAuth shows the saved choice and PIN.
        h.server.account(124)!!.apply { sessionKey = ""; blocked = true }
        h.server.dropClients()
        h.waitFor<frmAuth> { it.intent.getIntExtra("retcode", 0) == 5 }
        assertEquals("2222", h.view<TextView>(R.id.edPIN).text.toString())
        // Once the account is unblocked, the saved choice and PIN log in again with one click.
        h.server.account(124)!!.blocked = false
        h.click("Войти")
        h.waitFor<frmStoyanList>()
    }

    @Test fun aClosedShiftIsOpenedFromFrmOpenSmena() {
        h.start()
        h.setAccount(125, "12345")
        h.click("Подключиться")
        h.waitFor<frmOpenSmena>()
        h.click("Открыть смену")
        h.waitFor<frmStoyanList>()
        assertTrue(h.server.account(125)!!.shiftOpen)
    }
}
