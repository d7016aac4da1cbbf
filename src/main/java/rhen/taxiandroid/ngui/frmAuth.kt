/*
 * Lets a driver pick a vehicle and a driver from the session's lists, enter a PIN when the chosen
 * driver needs one, and log in on a worker thread. Each spinner shows a placeholder at position 0,
 * so list index equals spinner position minus one; with exactly one entry the spinner is replaced
 * by a plain label. Earlier choices from session.savedAuthData() and a return code in the
 * launching intent are applied at start, while ignoreTextChanges briefly stops the resulting
 * callbacks from clearing the PIN or its error label. Connection failures come back to the main
 * thread through handler, which dismisses the progress dialog and shows a toast.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import lime.taxi.driver.id191.R

import rhen.taxiandroid.comm.ConnectionLostException
import rhen.taxiandroid.protocol.DriverInfo
import rhen.taxiandroid.protocol.VehicleInfo

class frmAuth : BaseActivity() {
    /**
     * Vehicle idx, driver idx and PIN passed to session.authorize; the same object is stored with
     * session.saveAuthData and read back through savedAuthData to restore the form.
     */
    inner class AuthData(val vehicleId: Int, val driverId: Int, val pinCode: String)

    private var progressDialog: ProgressDialog? = null

    /**
     * Bound to the main looper so the worker thread in performLogin can have the dialog dismissed
     * and a toast shown on the UI thread; any message whose what is not CONNECTION_ERROR_WHAT is
     * ignored.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == CONNECTION_ERROR_WHAT) {
                progressDialog?.dismiss()
                Toast.makeText(this@frmAuth, msg.obj.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * True while saved values are being put back into the form, so the PIN watcher and the driver
     * spinner callback leave the error label and the PIN alone; restoreSavedState clears it after
     * one second.
     */
    private var ignoreTextChanges = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTheme(R.style.DayTheme)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        setContentView(R.layout.frmauth)

        findViewById<EditText>(R.id.edPIN).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) = Unit

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

            // Typing into the PIN hides an earlier PIN error, unless the text came from restoring
            // saved data.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!ignoreTextChanges) {
                    findViewById<TextView>(R.id.lblPasswordError).visibility = View.GONE
                }
            }
        })

        // The spinners are given their adapters here before restoreSavedState selects positions in
        // them.
        setupVehicleSpinner()
        setupDriverSpinner()
        restoreSavedState()
    }

    override fun onDestroy() {
        super.onDestroy()
        progressDialog?.dismiss()
    }

    /**
     * Back is consumed, so the screen closes only through Cancel or a successful login.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) true else super.onKeyDown(keyCode, event)
    }

    /**
     * Leaving the form without logging in also shuts the session down, with false passed to
     * shutdown.
     */
    fun onbtnClickCancel(view: View) {
        finish()
        session.shutdown(false)
    }

    fun onbtnClickOk(view: View) {
        // Checks run vehicle, driver, then PIN, stopping at the first failure; the driver check
        // must come before selectedDriver, which at placeholder position 0 would index
        // driverList() at -1.
        if (session.vehicleList().size > 1 && findViewById<Spinner>(R.id.cboxVehicle).selectedItemPosition == 0) {
            findViewById<TextView>(R.id.lblVehicleError).visibility = View.VISIBLE
            return
        }

        if (session.driverList().size > 1 && findViewById<Spinner>(R.id.cboxDriver).selectedItemPosition == 0) {
            findViewById<TextView>(R.id.lblDriverError).visibility = View.VISIBLE
            return
        }

        if (selectedDriver().isNeedPassword && TextUtils.isEmpty(findViewById<EditText>(R.id.edPIN).text.toString())) {
            findViewById<TextView>(R.id.lblPasswordError).apply {
                visibility = View.VISIBLE
                text = "Необходимо ввести пин-код!"
            }
            return
        }

        // The dialog is shown before the worker starts; it is dismissed by the connection-error
        // message or by onDestroy after a successful finish.
        showProgressDialog()

        // Session calls run on a new thread rather than the UI thread; results reach the screen
        // only through handler or finish.
        Thread {
            performLogin()
        }.start()
    }

    /**
     * Credentials are saved before authorize is attempted, so they are restored on the next start
     * even if login fails. finish() is reached only when authorize returns without throwing; a
     * ConnectionLostException becomes a CONNECTION_ERROR_WHAT message instead.
     */
    private fun performLogin() {
        try {
            val authData = buildCredentials()
            session.saveAuthData(authData)
            session.authorize(
                prefs.callSign,
                prefs.password,
                authData.vehicleId,
                authData.driverId,
                authData.pinCode
            )
            finish()
        } catch (e: ConnectionLostException) {
            e.printStackTrace()
            handler.obtainMessage(CONNECTION_ERROR_WHAT, "Ошибка подключения!").sendToTarget()
        }
    }

    /**
     * Restores the last saved vehicle, driver and PIN, then reacts to the retcode extra: 3 refills
     * the PIN, opens the keyboard and shows the PIN error; 4 hands over to
     * session.onSelectionRequired(); any other code shows its getErrorMessage text as a toast, and
     * 0 or an absent extra shows nothing because getErrorMessage returns null.
     */
    private fun restoreSavedState() {
        val saved = session.savedAuthData()
        if (saved != null) {
            ignoreTextChanges = true
            applySavedSelection(saved)
        }

        intent.extras?.let { extras ->
            when (extras.getInt(RET_CODE_KEY, 0)) {
                3 -> {
                    // Set here as well, so a later driver spinner callback does not wipe the PIN
                    // refilled below when there was no saved data to set the flag.
                    ignoreTextChanges = true
                    val password = findViewById<EditText>(R.id.edPIN)
                    password.setText(session.savedAuthData()?.pinCode ?: "")
                    // Puts the cursor at the end of the refilled PIN.
                    password.setSelection(password.text.length)
                    showKeyboard()

                    findViewById<TextView>(R.id.lblPasswordError).apply {
                        visibility = View.VISIBLE
                        text = MESSAGE_FOR_CODE_3
                    }
                }
                4 -> session.onSelectionRequired()
                else -> getErrorMessage(extras.getInt(RET_CODE_KEY, 0))?.let {
                    Toast.makeText(this, it, Toast.LENGTH_LONG).show()
                }
            }
        }

        // One-second window, posted on the PIN field's queue, during which selection callbacks
        // triggered by the restored spinner positions still see the flag set; after it, user edits
        // hide the error and driver changes clear the PIN.
        findViewById<EditText>(R.id.edPIN).postDelayed({
            ignoreTextChanges = false
        }, 1000)
    }

    /**
     * Matches saved ids against each list's idx and selects index + 1 to skip the placeholder; for
     * example a saved vehicleId found at list index 2 selects spinner position 3. An id not found
     * in the list leaves that spinner where it was.
     */
    private fun applySavedSelection(saved: AuthData) {
        session.vehicleList().forEachIndexed { index, vehicle ->
            if (vehicle.idx == saved.vehicleId) {
                findViewById<Spinner>(R.id.cboxVehicle).setSelection(index + 1)
            }
        }
        session.driverList().forEachIndexed { index, driver ->
            if (driver.idx == saved.driverId) {
                findViewById<Spinner>(R.id.cboxDriver).setSelection(index + 1)
            }
        }
        findViewById<EditText>(R.id.edPIN).setText(saved.pinCode)
    }

    /**
     * With exactly one vehicle there is nothing to choose, so a label shows its name and
     * buildCredentials uses index 0; otherwise the spinner lists the placeholder plus all names,
     * and any selection hides the vehicle error.
     */
    private fun setupVehicleSpinner() {
        if (session.vehicleList().size == 1) {
            findViewById<Spinner>(R.id.cboxVehicle).visibility = View.GONE
            findViewById<TextView>(R.id.lblVehicleName).apply {
                visibility = View.VISIBLE
                text = session.vehicleList()[0].name
            }
        } else {
            findViewById<TextView>(R.id.lblVehicleName).visibility = View.GONE
            findViewById<Spinner>(R.id.cboxVehicle).apply {
                visibility = View.VISIBLE
                adapter = createVehicleAdapter()
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        this@frmAuth.findViewById<TextView>(R.id.lblVehicleError).visibility = View.GONE
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                }
            }
        }
    }

    /**
     * Works like the vehicle setup, but the PIN panel also follows the driver: a single driver's
     * isNeedPassword fixes its visibility once, while with several drivers each selection decides
     * it. INVISIBLE rather than GONE keeps the panel's space in the layout.
     */
    private fun setupDriverSpinner() {
        if (session.driverList().size == 1) {
            findViewById<Spinner>(R.id.cboxDriver).visibility = View.GONE
            findViewById<TextView>(R.id.lblDriverName).apply {
                visibility = View.VISIBLE
                text = session.driverList()[0].name
            }
            findViewById<LinearLayout>(R.id.pnlPIN).visibility =
                if (session.driverList()[0].isNeedPassword) View.VISIBLE else View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.lblDriverName).visibility = View.GONE
            findViewById<Spinner>(R.id.cboxDriver).apply {
                visibility = View.VISIBLE
                adapter = createDriverAdapter()
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        this@frmAuth.findViewById<TextView>(R.id.lblDriverError).visibility = View.GONE

                        // Position 0 is the placeholder; otherwise the driver is
                        // driverList()[position - 1], so position 2 means list index 1.
                        if (position == 0 || !session.driverList()[position - 1].isNeedPassword) {
                            this@frmAuth.findViewById<LinearLayout>(R.id.pnlPIN).visibility = View.INVISIBLE
                            hideKeyboard()
                        } else {
                            this@frmAuth.findViewById<LinearLayout>(R.id.pnlPIN).visibility = View.VISIBLE
                            showKeyboard()
                        }

                        // Switching driver discards the PIN typed for the previous one, except
                        // while restoring.
                        if (!ignoreTextChanges) {
                            this@frmAuth.findViewById<EditText>(R.id.edPIN).setText("")
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                }
            }
        }
    }

    private fun showProgressDialog() {
        if (progressDialog == null) {
            // The dialog takes the Holo light theme. It is created once and reused on later OK
            // presses.
            progressDialog = ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT).apply {
                setMessage("Подключение...")
                isIndeterminate = true
                setCancelable(false)
            }
        }
        progressDialog?.show()
    }

    /**
     * Both keyboard helpers act on the PIN field.
     */
    private fun showKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(findViewById<EditText>(R.id.edPIN), 0)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.edPIN).windowToken, 0)
    }

    /**
     * Placeholder first, then vehicle names in list order, so spinner position n corresponds to
     * vehicleList()[n - 1].
     */
    private fun createVehicleAdapter(): ArrayAdapter<String> {
        val items = mutableListOf("--Выберите--")
        if (session.vehicleList() != null && session.vehicleList().size > 0) {
            session.vehicleList().forEach { vehicle ->
                items.add(vehicle.name)
            }
        }

        return ArrayAdapter(this, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        }
    }

    private fun createDriverAdapter(): ArrayAdapter<String> {
        val items = mutableListOf("--Выберите--")
        if (session.driverList().size > 0) {
            session.driverList().forEach { driver ->
                items.add(driver.name)
            }
        }

        return ArrayAdapter(this, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        }
    }

    /**
     * With one driver there is no spinner and index 0 is used; otherwise the position minus one is
     * used, which relies on onbtnClickOk having rejected position 0.
     */
    private fun selectedDriver(): DriverInfo {
        var selected = session.driverList()[0]
        if (session.driverList().size > 1) {
            selected = session.driverList()[findViewById<Spinner>(R.id.cboxDriver).selectedItemPosition - 1]
        }
        return selected
    }

    /**
     * Sends an empty PIN for a driver who needs none, so text left in the hidden field is not
     * passed to authorize.
     */
    private fun buildCredentials(): AuthData {
        var vehicle: VehicleInfo = session.vehicleList()[0]
        if (session.vehicleList().size > 1) {
            vehicle = session.vehicleList()[findViewById<Spinner>(R.id.cboxVehicle).selectedItemPosition - 1]
        }
        val driver = selectedDriver()
        val pin = if (driver.isNeedPassword) {
            findViewById<EditText>(R.id.edPIN).text.toString()
        } else {
            ""
        }

        return AuthData(vehicle.idx, driver.idx, pin)
    }

    companion object {
        /**
         * Intent extra key holding the return code read in restoreSavedState.
         */
        val RET_CODE_KEY = "retcode"
        private val MESSAGE_FOR_CODE_2 = "Неверный позывной или пароль!"
        private val MESSAGE_FOR_CODE_3 = "Неверный пин-код водителя!"
        private val MESSAGE_FOR_CODE_4 = "Необходимо выбрать водителя или автомобиль!"
        private val MESSAGE_FOR_CODE_5 = "Ошибка связи!"
        /**
         * Message what value shared by performLogin and handler.
         */
        private val CONNECTION_ERROR_WHAT = 1

        /**
         * Maps return codes 2 to 5 to user messages and any other code to null; restoreSavedState
         * handles 3 and 4 itself, so from there only the other codes reach this mapping.
         */
        fun getErrorMessage(code: Int): String? = when (code) {
            2 -> MESSAGE_FOR_CODE_2
            3 -> MESSAGE_FOR_CODE_3
            4 -> MESSAGE_FOR_CODE_4
            5 -> MESSAGE_FOR_CODE_5
            else -> null
        }
    }
}
