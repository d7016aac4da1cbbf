package rhen.taxiandroid.ngui

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README), not a test: the stand-ins and the app from its launcher, the licence
 * accepted, the permissions allowed, the account set, Connect, login as 123 with PIN 1111, up to
 * the stand list; each screen is printed with its visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    @get:Rule val h = AppHarness()

    @Test fun run() {
        h.start()
        h.logIn(123, "12345", "1111")
        // The run ends once the stand list is shown; nothing else is checked.
        h.waitFor<frmStoyanList>()
    }
}
