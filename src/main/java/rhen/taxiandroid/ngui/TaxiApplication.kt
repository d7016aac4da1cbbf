/*
 * Application class that sets up shared services in the app's main process and reacts when the
 * whole app moves between foreground and background. Construction stores the instance in a
 * companion field, so getApplication and the Firebase setup can reach it from anywhere. onCreate
 * builds settings, the sound player, logging, notification channels and the tracker, then
 * registers itself with ProcessLifecycleOwner. Start and stop events from ProcessLifecycleOwner
 * dismiss or show the Session overlay. Processes whose name contains a colon skip all of this
 * setup.
 */
package rhen.taxiandroid.ngui

import android.app.Application
import android.content.Context
import android.os.Build

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

import lime.taxi.driver.id191.R

import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.system.AppSettings
import rhen.taxiandroid.system.MetricaTracker
import rhen.taxiandroid.system.NotificationChannels
import rhen.taxiandroid.system.SoundPlayer
import rhen.taxiandroid.system.logdb.LogConfigurator

open class TaxiApplication : Application(), LifecycleObserver {

    /**
     * Process ON_START fires when the first activity becomes visible; it does nothing if no
     * Session exists.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {

        Session.getInstance()?.dismissOverlay()
    }

    /**
     * Process ON_STOP is dispatched shortly after the last activity stops, so a configuration
     * change does not trigger it; it does nothing without a Session.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {

        Session.getInstance()?.showOverlayIfNeeded()
    }

    companion object {

        /**
         * Lazily built named FirebaseApp shared by all callers; every read and write happens under
         * the companion's lock.
         */
        private var firebaseApp: FirebaseApp? = null

        /**
         * The first call fixes the sender id; later calls return the same app whatever senderId
         * they pass. This requires the Application instance to exist already.
         */
        fun getOrInitFirebaseApp(senderId: String) : FirebaseApp {

            synchronized(this) {

                if (firebaseApp == null) {

                    val application = getApplication()

                    val options = FirebaseOptions.Builder()
                            .setApplicationId(application.getString(R.string.fcm_app_id))
                            .setGcmSenderId(senderId)
                            .setApiKey(application.getString(R.string.fcm_api_key))
                            .setProjectId(application.getString(R.string.fcm_project_id))
                            .build()

                    // Initialising the same app name twice throws; the null check under the lock
                    // ensures it happens once.
                    firebaseApp = FirebaseApp.initializeApp(application, options, "lime.taxi.driver.id191")
                }

                return requireNotNull(firebaseApp)
            }
        }

        /**
         * Set by the init block as soon as the system constructs the Application; reading it
         * earlier throws UninitializedPropertyAccessException.
         */
        private lateinit var instance: TaxiApplication

        fun getApplication() : TaxiApplication {

            return instance
        }

        /**
         * On API 28 and later this uses the public getProcessName. Older releases call a hidden
         * ActivityThread method through reflection. Any failure yields "", which onCreate treats
         * as the main process because it contains no colon.
         */
        fun currentProcessName(): String {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                return Application.getProcessName()
            }

            try {

                val clazz = Class.forName("android.app.ActivityThread")

                val methodName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) "currentProcessName" else "currentPackageName"

                val method = clazz.getDeclaredMethod(methodName)

                return method.invoke(null) as String

            } catch (e: Exception) {

            }

            return ""
        }
    }
    init {

        instance = this
    }

    lateinit var tracker: MetricaTracker

    lateinit var prefs: AppSettings

    lateinit var soundPlayer: SoundPlayer


    /**
     * MultiDex.install must run this early, before classes from secondary dex files are needed.
     */
    override fun attachBaseContext(base: Context) {

        super.attachBaseContext(base)

        MultiDex.install(this)
    }

    override fun onCreate() {

        super.onCreate()

        // Secondary processes, named like "package:suffix", return here and leave tracker, prefs
        // and soundPlayer uninitialised.
        if (currentProcessName().contains(":")) return

        MetricaTracker.initialize(this)
        prefs = AppSettings(this)
        // prefs must already exist here, because the sound player takes its baseDir.
        soundPlayer = SoundPlayer(prefs.baseDir)
        LogConfigurator.getInstance()
        NotificationChannels.createChannels(this)
        tracker = MetricaTracker(this)
        // Registration lets the annotated methods above receive process-wide lifecycle events.
        ProcessLifecycleOwner
                .get()
                .lifecycle
                .addObserver(this)
    }
}
