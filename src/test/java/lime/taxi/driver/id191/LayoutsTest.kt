package lime.taxi.driver.id191

import android.app.Application
import android.preference.PreferenceActivity
import android.widget.FrameLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Every layout in R inflates under the day and the night theme; frmprefs loads as frmPrefs loads it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LayoutsTest {
    /** A screen that loads preference XML as frmPrefs does. */
    class Host : PreferenceActivity()

    @Test fun everyLayoutInflatesUnderBothThemes() {
        for (theme in intArrayOf(R.style.DayTheme, R.style.NightTheme)) {
            val controller = Robolectric.buildActivity(Host::class.java)
            // The theme is set before setup, so the activity's views are created under it.
            controller.get().setTheme(theme)
            val activity = controller.setup().get()
            // Every field of R.layout holds a layout resource id, read by reflection with
            // getInt(null).
            for (field in R.layout::class.java.fields) {
                try {
                    // frmprefs is preference XML, not a view layout, so the PreferenceActivity
                    // loads it instead of the inflater.
                    if (field.name == "frmprefs") activity.addPreferencesFromResource(field.getInt(null))
                    else activity.layoutInflater.inflate(field.getInt(null), FrameLayout(activity), true)
                } catch (e: Exception) {
                    // The message names both the layout and the theme, since each layout is tried
                    // under both.
                    throw AssertionError("layout ${field.name} under ${activity.resources.getResourceEntryName(theme)}: $e", e)
                }
            }
        }
    }
}
