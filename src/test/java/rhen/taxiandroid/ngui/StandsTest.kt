package rhen.taxiandroid.ngui

import android.graphics.drawable.ColorDrawable
import android.widget.GridView
import android.widget.TextView
import lime.taxi.driver.id191.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rhen.taxiandroid.protocol.GPSPointRecord
import java.util.Date

/** The stand list (frmStoyanList, StoyanBox) and the stand menu (frmStoyanMenu) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StandsTest {
    @get:Rule val h = AppHarness()

    private fun cell(name: String): StoyanBox {
        val grid = h.view<GridView>(R.id.gvStoyanList)
        // Only the cells built into the grid are searched, and each child is cast to StoyanBox.
        return (0 until grid.childCount).map { grid.getChildAt(it) as StoyanBox }
            .first { it.findViewById<TextView>(R.id.stoyanName).text.toString() == name }
    }

    private fun StoyanBox.count() = findViewById<TextView>(R.id.stoyanCount).text.toString()

    private fun StoyanBox.colour() = (background as ColorDrawable).color

    /**
     * The app offsets its colours by the theme code; grey at 538 is compared without the offset.
     */
    private fun colour(id: Int) = h.app.getColor(id) + h.app.prefs.getThemeCode()

    @Test fun checkingInPutsTheDriverOnTheStandAndCheckingOutTakesHimOff() {
        h.startAtStands()
        h.click("Вокзал")
        h.click("Отметить на стоянке")
        // The pushed list: third in the queue of three, the cell green.
        h.waitUntil("the driver on the stand") { cell("Вокзал").count() == "3/3-2" }
        assertEquals(colour(R.color.Green), cell("Вокзал").colour())
        // Checking in appends the driver at the end of the queue.
        assertEquals(listOf(201, 202, 123), h.server.stands[0].queue)
        h.click("Вокзал")
        h.click("Снять со стоянки")
        h.click("Снять с отметки?")
        h.waitUntil("the driver off the stand") { cell("Вокзал").count() == "2-2" }
        assertEquals(listOf(201, 202), h.server.stands[0].queue)
    }

    @Test fun theCrewsListShowsTheServersCrewsOnTheStand() {
        h.startAtStands()
        h.click("Вокзал")
        h.click("Экипажи на стоянке")
        h.waitFor<frmMessage>()
        assertTrue(h.texts().containsAll(listOf("Вокзал", "201, 202")))
    }

    @Test fun cellsShowTheirColourTheFinishDistrictAndTheNearestFreeOrder() {
        // Only one finish district is allowed, so the second one is refused.
        h.server.maxFinishStands = 1
        // The driver's last point, 1.2 km east of the station where the nearest free orders wait.
        h.server.account(123)!!.points += GPSPointRecord(Date().time, 60.6210, 56.8585, 0f, Date().time)
        h.startAtStands()
        // A stand with orders has its own colour (red and blue swapped, made opaque), or orange without one.
        assertEquals(0xFFCC6633.toInt() + h.app.prefs.getThemeCode(), cell("Вокзал").colour())
        assertEquals(colour(R.color.Orange), cell("Рынок").colour())
        // The free-orders cell: the district's free orders and the nearest one's distance.
        assertEquals("4", cell("Свободные").count())
        assertEquals("1.2 км", cell("Свободные").findViewById<TextView>(R.id.stoyanDistance).text.toString())
        // The finish district is blue, over the stand's own colour; one more is refused with the server's message.
        h.click("Центр")
        h.click("Район окончания")
        h.waitUntil("the finish district") { cell("Центр").colour() == colour(R.color.Blue) }
        h.click("Рынок")
        h.click("Район окончания")
        h.waitFor<frmMessage> { "Не более 1 районов окончания" in h.texts() }
        // h.click refuses a disabled view, so the test waits until the exit becomes enabled.
        h.waitUntil("the message's exit") { h.view<TextView>(R.id.exitButton).isEnabled }
        h.view<TextView>(R.id.exitButton).performClick()
        h.waitFor<frmStoyanList>()
        // The link down: every cell grey.
        h.server.close()
        h.waitUntil("grey cells") { cell("Вокзал").colour() == h.app.getColor(R.color.Gray) }
    }
}
