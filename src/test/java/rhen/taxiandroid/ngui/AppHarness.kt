package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.core.content.FileProvider
import lime.taxi.driver.id191.R
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.DispatchServer
import standin.WebStandIn
import java.time.Duration
import java.util.IdentityHashMap

/**
 * Runs the app under Robolectric as a device runs it, against the stand-in dispatch server and web
 * service (a test's @get:Rule: started with it, closed after it). Each screen or service that the
 * app starts is created by this host in turn: a back stack of screens with their results, launch
 * flags and finish(); the host's permission dialog answers Allow, the QR scanner reads [scanResult].
 * Each screen that opens or changes is printed with its visible texts. Waits poll the Session's
 * threads (on real time), running the main looper and its clock along.
 */
class AppHarness(val out: (String) -> Unit = ::println) : ExternalResource() {
    val server = DispatchServer()
    val web = WebStandIn(dispatch = server)
    /**
     * The cast fails when the manifest's application is not TaxiApplication.
     */
    val app = RuntimeEnvironment.getApplication() as TaxiApplication
    /** The starts that went to other apps (system settings, maps), in order. */
    val outside = ArrayList<Intent>()
    /** What the QR scanner reads when the app starts it next. */
    var scanResult: String? = null
    /** The numbers the app handed to the dialer. */
    val dialed = ArrayList<String>()
    /** Set: short of memory while the camera app is in front, the host destroys the screen that opened it and creates it again from its saved state. */
    var lowMemoryWhileCamera = false

    /**
     * created, started and resumed track the lifecycle steps the screen has had, since a covered
     * screen may wait uncreated. resultTo is null when it was started without a request code.
     */
    private class Screen(val controller: ActivityController<out Activity>, val resultTo: Activity?, val requestCode: Int) {
        val activity: Activity get() = controller.get()
        var created = false; var started = false; var resumed = false
    }

    init {
        // A camera app, which answers ACTION_IMAGE_CAPTURE.
        val camera = ComponentName("com.android.camera", "com.android.camera.Camera")
        // Without a registered camera activity the capture intent would resolve to nothing.
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // FileProvider keeps each authority's folders in a static cache; a fresh process starts without it.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Bottom first; the last entry is the top screen.
     */
    private val stack = ArrayList<Screen>()
    /** The starts the app asked for, oldest first, with the screen that asked and the request code. */
    private val starts = ArrayDeque<Triple<Intent, Activity?, Int>>()
    /**
     * Keyed by class name in start order, so each further start reaches the same instance.
     */
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    /**
     * Grows with every startCommand, as a device numbers the starts of a service.
     */
    private var startId = 0
    /**
     * The holders whose surface has been reported created, so each change is reported once.
     */
    private val surfaces = HashSet<SurfaceHolder>()
    /**
     * The last printed screen line; cleared when the stack changes so the next report prints
     * again.
     */
    private var shown = ""
    /**
     * The number of toasts already printed.
     */
    private var toasts = 0

    /**
     * Throws when no screen is open.
     */
    val top: Activity get() = stack.last().activity
    val screens: List<Activity> get() = stack.map { it.activity }

    fun <T : View> view(id: Int): T = top.findViewById<T>(id) ?: error("no view $id on ${top.javaClass.simpleName}")

    /** Starts the app from the manifest's launcher activity. */
    fun launch() {
        // A device starts the manifest's providers with the app, Robolectric doesn't: androidx.startup's is started
        // here (its registry, one per process, cleared first), so ProcessLifecycleOwner follows this app's screens,
        // its screen counts as a new process has them.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val owner = ProcessLifecycleOwner.get()
        // The counters are set as in a process with no screen yet: nothing started or resumed,
        // pause and stop already sent.
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)
            .forEach { (name, value) -> owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value) }
        // The authority is the package name with .androidx-startup, as the provider is declared
        // for the app.
        Robolectric.buildContentProvider(InitializationProvider::class.java).create("${app.packageName}.androidx-startup")
        // The launcher start has no caller and no request code.
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, null, -1)
        settle()
    }

    /** From the launcher: accepts the licence with its own button and allows the permissions; ends on the start screen. */
    fun start() {
        launch()
        waitFor<frmLicenseInfo>()
        click("Принять")
        waitFor<frmRuntimePermissionInfo>()
        click("Разрешить")
        waitFor<frmStart>()
    }

    /** Sets the call sign and password through the settings' QR import, as a driver does; ends on the start screen. */
    fun setAccount(callSign: Int, password: String) {
        click("Настройки")
        if (app.prefs.callSign == callSign) {
            // The import skips a call sign that is already set: it is reset first.
            click("Сменить позывной")
            click("Сменить")
            click("Настройки")
        }
        // The scanner hands this text back at the next scan; it holds the call sign and the
        // password.
        scanResult = "lime|poz=$callSign|pwd=$password"
        click("Настройки из QR-кода")
        click("Сохранить")
        waitFor<frmStart>()
    }

    /** From the start screen: sets the account, connects, and answers frmAuth with the PIN. */
    fun logIn(callSign: Int, password: String, pin: String) {
        setAccount(callSign, password)
        click("Подключиться")
        waitFor<frmAuth>()
        // The PIN is set in the field directly, without key events.
        view<TextView>(R.id.edPIN).text = pin
        click("Войти")
    }

    /** Starts the app and logs in as driver 123 (PIN 1111), up to the stand list. */
    fun startAtStands() {
        start()
        logIn(123, "12345", "1111")
        waitFor<frmStoyanList>()
    }

    /** Clicks the shown view with this text (a dialog's first), or the list item that holds it, scrolled out of view or not. */
    fun click(text: String) {
        out("> click $text")
        // Dialogs first, the newest first, then the screen: a dialog covers the screen, so its
        // view wins.
        val roots = dialogs().reversed().map { it.window!!.decorView } + top.window.decorView
        // When no shown view holds the text, the rows of the shown lists are searched.
        var v: View = roots.firstNotNullOfOrNull { find(it, text) } ?: return clickItem(roots, text)
        while (true) {
            val parent = v.parent
            // The nearest clickable ancestor takes the click, and it must be enabled.
            if (v.isClickable) { check(v.isEnabled) { "'$text' is disabled" }; v.performClick(); break }
            // A list row is not clickable itself: the list gets the item click for its position.
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(v)
                parent.performItemClick(v, position, parent.getItemIdAtPosition(position)); break
            }
            v = parent as? View ?: error("'$text' is not clickable")
        }
        settle()
    }

    private fun clickItem(roots: List<View>, text: String) {
        for (list in roots.flatMap { lists(it) }) for (position in 0 until list.count) {
            // getView without a recycled view builds the row even when it is off screen; the row
            // is not attached, so its texts are collected by visibility alone.
            val item = list.adapter.getView(position, null, list)
            if (text in ArrayList<String>().also { collect(item, it, false) }) {
                // A button in the row takes its own click; otherwise the list's item click.
                val own = own(item, text)
                if (own != null) { check(own.isEnabled) { "'$text' is disabled" }; own.performClick() }
                else list.performItemClick(item, position, list.getItemIdAtPosition(position))
                return settle()
            }
        }
        error("no '$text' on ${where()}")
    }

    /**
     * Only a visible, clickable TextView with exactly this text; the first one found depth first.
     */
    private fun own(v: View, text: String): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.isClickable && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { own(v.getChildAt(it), text) }
        else -> null
    }

    /**
     * Hidden views are skipped with all the lists they hold.
     */
    private fun lists(v: View): List<AdapterView<*>> = when {
        !v.isShown -> listOf()
        v is AdapterView<*> -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { lists(v.getChildAt(it)) }
        else -> listOf()
    }

    /**
     * Exact text match on shown views, depth first; the first found wins.
     */
    private fun find(v: View, text: String): View? = when {
        !v.isShown -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    private fun where() = stack.lastOrNull()?.let { "${it.activity.javaClass.simpleName}: ${texts(it.activity)}" } ?: "no screen"

    /** The shown dialogs of the top screen (those of screens below are behind it). */
    private fun dialogs() = ShadowDialog.getShownDialogs().distinct().filter { it.isShowing && owner(it.context).let { o -> o !is Activity || o === top } }

    /**
     * A dialog's context may wrap the activity, for instance in a theme wrapper, so it is
     * unwrapped down to the activity.
     */
    private fun owner(c: Context): Context = if (c is ContextWrapper && c !is Activity) owner(c.baseContext) else c

    /** The views of the top screen whose text holds this text (in any case). */
    fun withText(text: String): List<View> =
        ArrayList<View>().also { top.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    /** The visible texts of the screen and of its shown dialogs. */
    fun texts(a: Activity = top): List<String> =
        ArrayList<String>().also { list -> (listOf(a.window.decorView) + dialogs().map { it.window!!.decorView }).forEach { collect(it, list) } }

    /**
     * shownOnly false checks only each view's own visibility, for rows not attached to a window.
     */
    private fun collect(v: View, list: MutableList<String>, shownOnly: Boolean = true) {
        if (if (shownOnly) !v.isShown else v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) list += v.text.toString()
        // A WebView shows as its last loaded URL in brackets.
        if (v is WebView) list += "[${shadowOf(v).lastLoadedUrl}]"
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), list, shownOnly)
    }

    /** Runs the host until cond holds, advancing the main looper's clock as time passes; fails after about timeoutMs. */
    fun waitUntil(what: String, timeoutMs: Long = 20000, cond: () -> Boolean) {
        // About timeoutMs / 20 rounds of 20 ms: 20000 gives 1001 rounds.
        for (i in 0..timeoutMs / 20) {
            settle()
            if (cond()) return
            // The real sleep lets the Session's threads run; the looper's clock then moves the
            // same 20 ms so its delayed tasks come due.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        error("timed out waiting for $what; on ${where()}")
    }

    inline fun <reified T : Activity> waitFor(timeoutMs: Long = 20000, crossinline cond: (T) -> Boolean = { true }): T {
        // Only the top screen counts, and it must be of type T.
        waitUntil(T::class.java.simpleName, timeoutMs) { (screens.lastOrNull() as? T)?.let(cond) == true }
        return top as T
    }

    /** The Home key: the top screen is paused and stopped, and the app goes to the background. */
    fun home() {
        out("> home")
        val screen = stack.last()
        // Only the steps the screen has not had yet, so a second home pauses nothing twice.
        if (screen.resumed) { screen.controller.pause(); screen.resumed = false }
        if (screen.started) { screen.controller.stop(); screen.started = false }
        settle()
    }

    /** Back to the app from the launcher: its top screen starts and resumes again. */
    fun reopen() {
        out("> reopen")
        val screen = stack.last()
        // A stopped screen goes through restart, so onRestart and onStart run as on a device.
        if (!screen.started) { screen.controller.restart(); screen.started = true }
        if (!screen.resumed) { screen.controller.resume(); screen.resumed = true }
        settle()
    }

    /** Runs host passes until nothing more happens. */
    fun settle() {
        var n = 0
        // 200 passes without a quiet one mean the app keeps starting screens.
        while (step()) check(++n < 200) { "the app keeps starting screens" }
        report()
    }

    /** One pass of the host: the main looper's due tasks, then one start, stop or finish that the app asked for. */
    private fun step(): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric hands the starts back newest first; a device runs them in the order asked. Its
        // second list holds each start with its request code; the top screen asked.
        val asked = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
        // The caller is the top created screen; a screen waiting to be created has asked for
        // nothing.
        val caller = stack.lastOrNull { it.created }?.activity
        val codes = IdentityHashMap<Intent, Int>()
        // Matched by identity, so each start gets the code of that very Intent; a start without
        // one gets -1.
        if (caller != null) generateSequence { shadowOf(caller).nextStartedActivityForResult }.forEach { codes[it.intent] = it.requestCode }
        asked.forEach { starts += Triple(it, caller, codes[it] ?: -1) }
        // Only one start per pass; the later ones wait in starts.
        starts.removeFirstOrNull()?.let { (intent, caller, code) ->
            // As on a device, a screen covered at once by the next start is created only when it comes back on top.
            open(intent, caller, code, starts.isEmpty())
            return true
        }
        // A surface change counts as a pass, one at a time, so its callbacks run before the next
        // start.
        if (stack.any { it.created && surfaces(it.activity.window.decorView, it.resumed) }) return true
        shadowOf(app).nextStartedService?.let { intent ->
            val name = intent.component!!.className
            // A running service gets further starts on the same instance, as on a device.
            val controller = services.getOrPut(name) {
                out("== service ${name.substringAfterLast('.')} started")
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            return true
        }
        // Stopped from outside, or by its own stopSelf.
        val stopped = shadowOf(app).nextStoppedService?.component?.className
            ?: services.entries.firstOrNull { shadowOf(it.value.get()).isStoppedBySelf }?.key
        if (stopped != null) {
            services.remove(stopped)?.let { out("== service ${stopped.substringAfterLast('.')} stopped"); it.destroy() }
            return true
        }
        // A finishing screen is closed only after starts and services, and the one below may come
        // back.
        val finished = stack.lastOrNull { it.activity.isFinishing } ?: return false
        remove(finished, true)
        return true
    }

    /** A device's window has a surface for each SurfaceView shown on the resumed screen: one change at a time, true if made. */
    private fun surfaces(v: View, resumed: Boolean): Boolean {
        // Depth first; any stops at the first change, so one pass makes one change.
        if (v is ViewGroup) return (0 until v.childCount).any { surfaces(v.getChildAt(it), resumed) }
        val holder = (v as? SurfaceView)?.let { shadowOf(it).fakeSurfaceHolder } ?: return false
        val shown = resumed && v.isShown
        // No change when the reported state already matches.
        if (shown == holder in surfaces) return false
        if (shown) surfaces += holder else surfaces -= holder
        // A copy of the callbacks, since a callback may add or remove callbacks.
        holder.callbacks.toList().forEach { if (shown) it.surfaceCreated(holder) else it.surfaceDestroyed(holder) }
        return true
    }

    private fun open(intent: Intent, caller: Activity?, requestCode: Int, create: Boolean = true) {
        // The dialer does not open; its number is kept in dialed.
        if (intent.action == Intent.ACTION_DIAL) {
            out("> dialer: ${intent.data}")
            dialed += intent.data.toString()
            return
        }
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
            // The host's permission dialog, which the driver answers with Allow.
            val request = shadowOf(top).lastRequestedPermission!!
            out("> allow ${request.requestedPermissions.joinToString()}")
            // Granted in the package manager first, so checks made in the callback see them.
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            return
        }
        if (intent.action == MediaStore.ACTION_IMAGE_CAPTURE) {
            // The camera app takes a picture into the URI it was given and answers OK.
            out("> take a photo")
            // A 640 × 480 JPEG of one colour is written to EXTRA_OUTPUT; the result carries no
            // data Intent.
            app.contentResolver.openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!.use {
                Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 90, 160)) }
                    .compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            // The result goes to the screen that asked, which is not always the top.
            val screen = stack.first { it.activity === caller }
            // recreate saves and restores the state, and the result then reaches the new instance.
            if (lowMemoryWhileCamera) screen.controller.recreate()
            shadowOf(screen.activity).callOnActivityResult(requestCode, Activity.RESULT_OK, null)
            return
        }
        if (intent.action == "com.google.zxing.client.android.SCAN") {
            // The scanner app reads the code and hands it back.
            val code = scanResult ?: error("nothing to scan"); scanResult = null
            out("> scan $code")
            shadowOf(caller!!).callOnActivityResult(requestCode, Activity.RESULT_OK,
                Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
            return
        }
        // Another app's screen (system settings, a navigator) is only noted.
        val component = intent.component?.takeIf { it.packageName == app.packageName }
            ?: return run { out("> opens another app: ${intent.action} ${intent.data ?: intent.component ?: ""}"); outside += intent }
        // The launch mode comes from the manifest entry. Only starts of this app's components
        // reach here; others were recorded in outside.
        val singleTop = app.packageManager.getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
        // CLEAR_TASK closes every screen, top first, without resuming any.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) while (stack.isNotEmpty()) remove(stack.last(), false)
        // The newest instance of this class on the stack.
        val existing = stack.indexOfLast { it.activity.javaClass.name == component.className }
        // CLEAR_TOP closes the screens above it; one that is not singleTop is closed too and made
        // anew.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && existing >= 0) {
            while (stack.size > existing + 1) remove(stack.last(), false)
            if (!singleTop) remove(stack.last(), false)
        }
        // The screen to be covered: the top created one, as a waiting screen has had no lifecycle
        // yet.
        val previous = stack.lastOrNull { it.created }
        // singleTop reuses only a top screen that has been created.
        if (singleTop && previous === stack.lastOrNull() && previous != null && previous.activity.javaClass.name == component.className) {
            // As the platform brings back a stopped activity: started, then the intent, then resumed.
            if (!previous.started) { previous.controller.restart(); previous.started = true }
            previous.controller.newIntent(intent)
            if (!previous.resumed) { previous.controller.resume(); previous.resumed = true }
            return
        }
        val screen = Screen(Robolectric.buildActivity(Class.forName(component.className).asSubclass(Activity::class.java), intent),
            if (requestCode >= 0) caller else null, requestCode)
        stack += screen
        // With create false the screen waits uncreated until it comes back on top.
        if (create) create(screen, previous)
        // Makes the next report print the screen again.
        shown = ""
    }

    private fun create(screen: Screen, previous: Screen?) {
        // The covered screen pauses before the new one is created and stops only after it resumes,
        // in the platform's order.
        if (previous != null && previous.resumed) { previous.controller.pause(); previous.resumed = false }
        screen.controller.create()
        screen.created = true
        // A screen that finishes in onCreate is not started; the finish pass then removes it.
        if (!screen.activity.isFinishing) {
            screen.controller.start().postCreate(null).resume().visible()
            screen.started = true; screen.resumed = true
            if (previous != null && previous.started) { previous.controller.stop(); previous.started = false }
        }
    }

    /** Closes the screen: its result goes to the screen that asked for it, and the screen below comes back unless another opens. */
    private fun remove(screen: Screen, resumeNext: Boolean) {
        // Only closing the top screen brings another back.
        val wasTop = stack.last() === screen
        if (screen.resumed) screen.controller.pause()
        stack.remove(screen)
        val caller = screen.resultTo
        // The result goes to the caller only while it is still on the stack.
        if (caller != null && stack.any { it.activity === caller }) {
            shadowOf(caller).callOnActivityResult(screen.requestCode, shadowOf(screen.activity).resultCode, shadowOf(screen.activity).resultIntent)
        }
        val next = stack.lastOrNull()
        // A screen below that was never created is created now; one that was is restarted and
        // resumed. Neither happens while a start is pending, as that start covers it.
        if (resumeNext && wasTop && next != null && !next.created && starts.isEmpty() && shadowOf(app).peekNextStartedActivity() == null) create(next, null)
        else if (resumeNext && wasTop && next != null && !next.resumed && starts.isEmpty() && shadowOf(app).peekNextStartedActivity() == null) {
            if (!next.started) next.controller.restart()
            next.controller.resume()
            next.started = true; next.resumed = true
        }
        // Stop and destroy come after the next screen resumes, as on a device.
        if (screen.started) screen.controller.stop()
        if (screen.created) screen.controller.destroy()
        shown = ""
    }

    /** Prints the top screen when it opens or its texts change, and each new toast. */
    private fun report() {
        // Only the latest toast's text is printed, even when several came in one pass.
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount()
            out("   toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        // Screens waiting to be created are skipped.
        val screen = stack.lastOrNull { it.created } ?: return
        val now = "== ${screen.activity.javaClass.simpleName}: ${texts(screen.activity).joinToString(" | ")}"
        if (now != shown) { shown = now; out(now) }
    }

    /** Closes the screens, stops the services and the stand-ins. */
    public override fun after() {
        try {
            // Top first, without resuming the screens below.
            while (stack.isNotEmpty()) remove(stack.last(), false)
            // Tasks posted while closing run before the services go.
            shadowOf(Looper.getMainLooper()).idle()
            services.values.forEach { it.destroy() }
            services.clear()
        } finally {
            // The server and web are closed even when closing the screens or services throws.
            server.close(); web.close()
        }
    }
}
