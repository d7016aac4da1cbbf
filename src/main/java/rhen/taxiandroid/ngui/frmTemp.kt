/*
 * Short-lived dispatch screen that reads a client state and substate and opens the screen matching
 * them. The values come from intent extras, or failing that from the session's pending-state
 * queue. showStateForm maps each code to a target activity; when it returns false, the frmtemp
 * layout is shown instead. For state 0 it also starts a background scan for installed incompatible
 * programs. That scan stores any match in the session and calls setState whenever the match
 * appears, disappears or changes package.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import lime.taxi.driver.id191.R
import org.slf4j.LoggerFactory
import rhen.taxiandroid.system.AppSettings

class frmTemp : BaseActivity() {

    private val logger = LoggerFactory.getLogger(frmTemp::class.java)

    /**
     * Both are 0 when the extras lack the keys, because getInt defaults to 0.
     */
    private var state = 0
    private var subState = 0

    /**
     * Runs on a worker thread started by state 0. It finds the first configured incompatible
     * program whose package name matches an installed package.
     */
    private fun checkBlockingApp() {
        val prefs = (applicationContext as TaxiApplication).prefs
        val listApp = prefs.getIncompatiblePrograms()
        // An empty configured list yields null without querying the package manager. Otherwise
        // find keeps the configured order, so the first listed program that is installed wins.
        val blockingApp: AppSettings.IncompatibleProgram? = when {
            listApp.size == 0 -> null
            else -> {
                val applicationList = packageManager.getInstalledPackages(0)
                listApp.find { app ->
                    applicationList.firstOrNull { packageInfo ->
                        if (packageInfo != null) {
                            logger.debug("packageName=" + packageInfo.packageName)
                            if (app.pkgName == packageInfo.packageName) {
                                logger.debug("MATCH")
                                return@firstOrNull true
                            }
                        }
                        false
                    } != null
                }
            }
        }

        val old = session.blockingApp
        session.blockingApp = blockingApp

        // Old null and new X, or old X and new null, trips the first test. Old X and new Y trips
        // the package-name test. Old X and new X changes nothing, so setState is not called.
        if (((null == old) != (null == blockingApp)) || (old != null && blockingApp != null && old.pkgName != blockingApp.pkgName)) {
            logger.debug("CatchError 18 OldState = ${session.clientState.state},OldSubState = ${session.clientState.subState}")
            session.setState()
        }
    }

    private fun showStateForm(newState: Int, newSubState: Int): Boolean {
        logger.debug("CatchError frmTemp show form OldState = ${session.clientState.state},OldSubState = ${session.clientState.subState},NewState = $newState,NewSubState = $newSubState")
        val prefs = (applicationContext as TaxiApplication).prefs
        return when (newState) {
            -5 -> {
                startActivity(Intent(this, frmGPSMeter::class.java).putExtra("param_auto_run", true))
                true
            }
            -4 -> true
            -2 -> {
                startActivity(Intent(this, frmGPSMeter::class.java))
                true
            }
            -1 -> {
                finish()
                false
            }
            0 -> {
                // the blocking application check runs in the background
                object : Thread() {
                    override fun run() {
                        checkBlockingApp()
                    }
                }.start()
                // The check thread was only just started, so this reads the blockingApp from an
                // earlier check, not the result of the thread above; it is read once, as that
                // thread may change it meanwhile.
                val blockingApp = if (prefs.session != null) session.blockingApp else null
                if (blockingApp != null) {
                    val intent = Intent(this, frmBlockByState::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("pkgname", blockingApp.pkgName)
                        .putExtra("appname", blockingApp.pkgDescr)

                    startActivity(intent)
                    true
                } else {
                    startActivity(Intent(this, frmStoyanList::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    true
                }
            }
            // These codes all open frmBlockByState without package extras, unlike the blocking-app
            // case under state 0.
            1, 2, 3, 4, 5, 15, 17, 151 -> {
                startActivity(Intent(this, frmBlockByState::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                true
            }
            6 ->
                when (newSubState) {
                    // Substate 0 asks the session to finish the order, and the false result shows
                    // the frmtemp layout.
                    0 -> {
                        logger.debug("CatchError FAIL!!  OldState = ${session.clientState.state},OldSubState = ${session.clientState.subState}")
                        session.finishOrder()
                        false
                    }
                    6, 7 -> {
                        startActivity(Intent(this, frmOrderAccept::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        true
                    }
                    8, 9 -> {
                        startActivity(Intent(this, frmGPSMeter::class.java))
                        true
                    }
                    else -> false
                }
            // Opens the same block screen as the codes above, and also reports the server-side
            // cancellation to the tracker.
            11 -> {
                startActivity(Intent(this, frmBlockByState::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                session.tracker.reportOrderCanceledOnServer()
                true
            }
            12, 121 -> {
                startActivity(Intent(this, frmOrderAccept::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                true
            }
            13, 131 -> {
                startActivity(Intent(this, frmReservOrderConfirm::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            }
            else -> false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug("onCreate")

        val extras = intent.extras
        if (extras != null) {
            state = extras.getInt("stateclient")
            subState = extras.getInt("substateclient")
        } else {
            // Used only when the screen was opened without extras. If take yields null, the screen
            // logs the error and closes without showing anything.
            val pendingEvent = session.pendingState.take()
            if (pendingEvent != null) {
                state = pendingEvent.state
                subState = pendingEvent.subState
            } else {
                logger.error("notFound pendingState")
                finish()
                return
            }
        }
        logger.debug("CatchError 26 newState = $state, newSubstate = $subState")
        // The layout is set only when no other screen was started. For -1 this follows finish, so
        // that screen is still closing.
        if (!showStateForm(state, subState)) {
            setContentView(R.layout.frmtemp)
        }
    }

    override fun onNewIntent(intent: Intent) {
        logger.debug("onNewIntent")
        super.onNewIntent(intent)
    }
}
