/*
 * Runs the driver app's settings screen on top of a preference XML resource and keeps each
 * preference summary in step with its stored value. onCreate looks up every preference, fills its
 * summary from the stored text and registers this activity as the change listener, so edits flow
 * through onPreferenceChange and onSharedPreferenceChanged. The server and port fields stay locked
 * until the unlock password is typed into the password field. A QR scan follows the path
 * onActivityResult, parseQrCode, buildSummary, a confirm dialog, then applyQrData. That last step
 * writes the changed fields, returns the call sign and password to the caller in the result intent
 * and closes the screen.
 */
package rhen.taxiandroid.ngui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.preference.PreferenceScreen
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Toast

import com.google.zxing.integration.android.IntentIntegrator

import lime.taxi.driver.id191.R


import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rhen.taxiandroid.system.AppSettings

class frmPrefs : PreferenceActivity(),
    Preference.OnPreferenceChangeListener,
    SharedPreferences.OnSharedPreferenceChangeListener {
    // Пароль, открывающий настройки сервера
    private val defaultPassword = "00100"

    /**
     * Shared app settings taken from the application object in onCreate; every other method uses
     * it, so none may run before onCreate.
     */
    private lateinit var prefs : AppSettings
    private val logger : Logger = LoggerFactory.getLogger(frmPrefs::class.java)
    /**
     * Indexed by the stored orientation number 0 to 3, in the same order as the cases in
     * applyOrientation.
     */
    private val orientLabels = arrayOf("Портретная", "Альбомная", "Портретная перевернутая", "Альбомная перевернутая")
    /**
     * Stored list values, the strings "0" to "3", so that the index parsed back from a value
     * selects the matching label.
     */
    private val orientValues = arrayOf(Integer.toString(0), Integer.toString(1), Integer.toString(2), Integer.toString(3))
    private lateinit var orientPref : ListPreference
    private lateinit var connectScreen : PreferenceScreen
    private lateinit var serverPref1 : EditTextPreference
    private lateinit var serverPref2 : EditTextPreference
    private lateinit var portPref1 : EditTextPreference
    private lateinit var portPref2 : EditTextPreference
    private lateinit var portUpdPref : EditTextPreference
    private lateinit var passwordPref : EditTextPreference
    private lateinit var notSaveEkipPref : CheckBoxPreference
    private lateinit var colCountPref : EditTextPreference
    private lateinit var rowCountPref : EditTextPreference
    private lateinit var mapAppPref : IconPreference
    private lateinit var appListAdapter : NavAppAdapter
    /**
     * Kept only so onDestroy can dismiss a still-open QR confirmation dialog instead of leaking
     * its window.
     */
    private var alertDialog : AlertDialog? = null
    private lateinit var scanQrPref : IconPreference

    override fun onStart() {
        // Reports this screen to the app tracker each time the activity becomes visible, not only
        // when it is first created.
        TaxiApplication.getApplication().tracker.reportScreenView(this)
        super.onStart()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            addPreferencesFromResource(R.layout.frmprefs)

            prefs = (applicationContext as TaxiApplication).prefs
            // Applied before the preferences are wired so the screen opens in the driver's chosen
            // orientation.
            applyOrientation(prefs.orientation)

            orientPref = preferenceScreen.findPreference(resources.getString(R.string.pref_orient)) as ListPreference
            orientPref.entries = orientLabels
            orientPref.entryValues = orientValues
            orientPref.value = Integer.toString(prefs.orientation)
            // Shows the readable label rather than the numeric value as the summary.
            orientPref.summary = orientLabels[prefs.orientation]
            orientPref.onPreferenceChangeListener = this

            mapAppPref = findPreference("iconpref_mapapp") as IconPreference
            // The adapter lists the navigation apps the chooser dialog offers; a stored package
            // that is not in this list shows as not selected.
            appListAdapter = NavAppAdapter.createAdapter(this, prefs.session);
            val selectedApp = appListAdapter.findItemByPackage(prefs.getMapAppPackage())
            mapAppPref.title = "Приложение для навигации"
            if (selectedApp != null) {
                mapAppPref.icon = selectedApp.icon
                mapAppPref.summary = selectedApp.title
            } else {
                mapAppPref.summary = "Не выбрано"
            }
            mapAppPref.onPreferenceClickListener = Preference.OnPreferenceClickListener { onAppChooserClick(it) }

            connectScreen = findPreference("pref_connect") as PreferenceScreen
            serverPref1 = findPreference("pref_server1") as EditTextPreference
            // Each editable field shows its current text as its summary, and onPreferenceChange
            // keeps that summary updated after edits.
            serverPref1.summary = serverPref1.text
            serverPref1.onPreferenceChangeListener = this
            portPref1 = findPreference("pref_port1") as EditTextPreference
            portPref1.summary = portPref1.text
            portPref1.onPreferenceChangeListener = this
            serverPref2 = findPreference("pref_server2") as EditTextPreference
            serverPref2.summary = serverPref2.text
            serverPref2.onPreferenceChangeListener = this
            portPref2 = findPreference("pref_port2") as EditTextPreference
            portPref2.summary = portPref2.text
            portPref2.onPreferenceChangeListener = this
            portUpdPref = findPreference("pref_portupd") as EditTextPreference
            portUpdPref.summary = portUpdPref.text
            portUpdPref.onPreferenceChangeListener = this
            notSaveEkipPref = preferenceScreen.findPreference(resources.getString(R.string.pref_notSaveEkip)) as CheckBoxPreference
            notSaveEkipPref.onPreferenceChangeListener = this

            // Включает/Отключает категорию "Настройки сервера"
            // при каждом запуске в зависимости от параметра в настройках
            // с переключателем в Autorun
            connectScreen.isEnabled = AppSettings.isNguiVariant(this)

            // Очищаем пароль
            passwordPref = findPreference("pref_password_connect") as EditTextPreference
            passwordPref.text = ""
            // The password field gets its own listener, so typing here toggles the server fields
            // instead of changing a summary.
            passwordPref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                onPasswordChange(newValue)
            }

            colCountPref = findPreference("pref_colCount") as EditTextPreference
            colCountPref.summary = colCountPref.text
            colCountPref.onPreferenceChangeListener = this
            rowCountPref = findPreference("pref_rowCount") as EditTextPreference
            rowCountPref.summary = rowCountPref.text
            rowCountPref.onPreferenceChangeListener = this

            // Because the password text was just cleared, the server fields start locked with
            // blank summaries every time the screen opens.
            if (passwordPref.text != defaultPassword) {
                updateServerFields(false)
            }

            // Must be unregistered in onDestroy, because the shared preferences would otherwise
            // keep a reference to a finished activity.
            PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)

            scanQrPref = findPreference("pref_scan_qr") as IconPreference
            scanQrPref.onPreferenceClickListener = Preference.OnPreferenceClickListener { onScanQrClick(it) }

            // При входе в настройки перечитываем данные с Preferences
            prefs.loadPreferences()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reloads the settings object after the screen closes, so it matches whatever was written
        // while the screen was open.
        prefs.loadPreferences()
        alertDialog?.dismiss()
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Returns true in every branch, so the framework always stores the new value; this method only
     * adds side effects and summary updates.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        val notSave = preference.key == resources.getString(R.string.pref_notSaveEkip)

        if (notSave) {
            val notSaveBool = newValue as Boolean
            // Ticking the do-not-save box clears the stored credentials right away; unticking it
            // changes nothing else.
            if (notSaveBool) prefs.resetCredentials()
            return true
        } else {
            if (preference.key == resources.getString(R.string.pref_orient)) {
                // List values are the strings "0" to "3", so the parsed number is a valid index
                // into orientLabels.
                val orientIndex = Integer.parseInt(newValue as String)
                orientPref.summary = orientLabels[orientIndex]
            } else {
                // Every other preference routed here is an EditTextPreference, whose new value is
                // text.
                preference.summary = newValue as CharSequence
            }
            return true
        }
    }

    override fun onPreferenceTreeClick(preferenceScreen: PreferenceScreen, preference: Preference): Boolean {
        // Handles only the change-call-sign item; every other click goes to the default handling,
        // which opens nested screens and editors.
        val isChange = preference.key == resources.getString(R.string.pref_autch_сlose)

        if (isChange) {
            showChangeDialog()
            // Returning true consumes the click, so the framework does nothing further for this
            // item.
            return true
        } else {
            return super.onPreferenceTreeClick(preferenceScreen, preference)
        }
    }

    /**
     * Диалог на смену привязки id
     */
    private fun showChangeDialog() {
        // The roles are swapped against the labels: the negative button performs the reset, and
        // the positive button only closes the dialog.
        AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Сменить позывной?")
                .setMessage("Вам нужно будет заново ввести позывной и пароль")
                .setNegativeButton("Сменить") { dialog, btnId -> onResetConfirmed(dialog, btnId) }
                .setPositiveButton("Отмена") { dialog, btnId -> onCancelReset(dialog, btnId) }
                .show()
    }

    /**
     * Empty on purpose: the dialog closes itself, and cancelling leaves the settings unchanged.
     */
    private fun onCancelReset(dialog: DialogInterface?, btnId: Int) {
    }

    private fun onResetConfirmed(dialog: DialogInterface?, btnId: Int) {
        // Clears the tracker identity and the stored credentials, then closes settings so the
        // driver must enter a call sign and password again.
        TaxiApplication.getApplication().tracker.resetGUID()
        prefs.resetCredentials()
        finish()
    }

    override fun onSharedPreferenceChanged(sp: SharedPreferences, key: String) {
        // Runs for writes from any source. It reapplies the rotation at once when the orientation
        // list changes, and also refreshes the summary.
        if (key == resources.getString(R.string.pref_orient)) {
            val orientIndex = sp.getString(key, Integer.toString(0))
            // The value stored by the list is always one of "0" to "3", so parsing cannot fail for
            // writes made from this screen.
            val orient = Integer.parseInt(orientIndex!!)
            applyOrientation(orient)
            orientPref.summary = orientLabels[orient]
        }
    }

    private fun onAppChooserClick(preference: Preference) : Boolean {
        // With no navigation app installed, only a toast is shown and no dialog opens.
        if (appListAdapter.items.size == 0) {
            Toast.makeText(this, "Не установлено ни одно приложение навигации", Toast.LENGTH_SHORT).show()
        } else {
            val dialog = Dialog(this)

            dialog.setContentView(R.layout.dialogchooser)
            dialog.setTitle("Выберите программу")
            (dialog.findViewById(R.id.checkBox) as CheckBox).visibility = View.GONE

            // The shared chooser layout's ask button is reused as a clear-selection button; its
            // checkbox is hidden because it has no use here.
            val btnClear = dialog.findViewById(R.id.btnAsk) as Button
            btnClear.visibility = View.VISIBLE
            btnClear.setOnClickListener { onClearAppClick(dialog, it) }

            val lv = dialog.findViewById(R.id.listView) as ListView
            lv.adapter = appListAdapter
            lv.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                onAppSelected(dialog, parent, view, position, id)
            }

            dialog.show()
        }

        // Returns false so the click is not marked as handled and the framework's default handling
        // still runs.
        return false
    }

    private fun onClearAppClick(dialog: Dialog, view: View) {
        // Clearing stores null as the package, so on the next onCreate findItemByPackage finds
        // nothing and the summary reads not selected.
        prefs.setMapAppPackage(null)
        mapAppPref.icon = null
        mapAppPref.summary = "Не выбрано"
        dialog.dismiss()
    }

    private fun onAppSelected(dialog: Dialog, adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        // The position maps straight to the adapter item because the list view is bound to this
        // same adapter.
        val navApp = appListAdapter.getItem(position)
        mapAppPref.icon = navApp.icon
        mapAppPref.summary = navApp.title
        prefs.setMapAppPackage(navApp.packageName)
        dialog.dismiss()
    }

    private fun onPasswordChange(newValue: Any?): Boolean {
        val password = newValue as String

        // Any value other than the unlock password, including a blank one, locks the fields again,
        // so a wrong entry hides values shown earlier.
        if (password != defaultPassword) {
            updateServerFields(false)
        } else {
            updateServerFields(true)
        }

        return true
    }

    /**
     * Disabling also blanks the summaries so server values are hidden while locked; enabling
     * restores them from each field's stored text.
     */
    private fun updateServerFields(isEnable: Boolean) {
        if (!isEnable) {
            serverPref1.summary = ""
            serverPref2.summary = ""
            portPref1.summary = ""
            portPref2.summary = ""
            portUpdPref.summary = ""
        } else {
            serverPref1.summary = serverPref1.text
            serverPref2.summary = serverPref2.text
            portPref1.summary = portPref1.text
            portPref2.summary = portPref2.text
            portUpdPref.summary = portUpdPref.text
        }
        serverPref1.isEnabled = isEnable
        serverPref2.isEnabled = isEnable
        portPref1.isEnabled = isEnable
        portPref2.isEnabled = isEnable
        portUpdPref.isEnabled = isEnable
    }

    private fun onScanQrClick(preference: Preference) : Boolean {
        val integrator = IntentIntegrator(this)
        // Limits the scan to QR codes and leaves rotation unlocked; the result comes back through
        // onActivityResult under the integrator's request code.
        integrator.setDesiredBarcodeFormats("QR_CODE")
        integrator.setPrompt("Сканируйте QR-код")
        integrator.setBeepEnabled(true)
        integrator.setOrientationLocked(false)
        integrator.setBarcodeImageEnabled(false)
        integrator.initiateScan()
        // Returns false, like the app chooser, so the default click handling still runs after the
        // scan starts.
        return false
    }

    /**
     * Numbers outside 0 to 3 match no case and leave the current requested orientation unchanged.
     */
    @SuppressLint("WrongConstant")
    private fun applyOrientation(orient: Int) {
        when (orient) {
            0 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            1 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            2 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            3 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Код запроса сканера QR-кодов
        val isScanRequest = requestCode == IntentIntegrator.REQUEST_CODE
        val isResultOk = resultCode == Activity.RESULT_OK

        if (isScanRequest && isResultOk) {
            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

            // An empty result means the scanner returned no contents, so nothing is shown.
            if (result?.contents != null) {
                try {
                    val qr = result.contents
                    // Any parse error ends up in the catch below, for example a missing prefix or
                    // a non-numeric call sign, and shows one failure toast.
                    val data = parseQrCode(qr)
                    val dataText = buildSummary(data)

                    // An empty summary means the code held nothing that differs from the current
                    // settings, so there is nothing to confirm.
                    if (dataText.isNotEmpty()) {
                        alertDialog = AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Сохранить настройки?")
                                .setMessage(dataText)
                                .setPositiveButton("Сохранить") { dialog, id -> onSaveConfirmed(data, dialog, id) }
                                .setNegativeButton("Отмена", null)
                                .show()
                    } else {
                        Toast.makeText(this, "Данные не обнаружены", Toast.LENGTH_LONG).show()
                    }
                } catch (ex: Exception) {
                    Toast.makeText(this, "Не удалось распознать QR-код", Toast.LENGTH_LONG).show()
                    logger.error(ex.toString())
                }
            }
        }
    }

    /**
     * Returns only the values that differ from the current settings, leaving the rest null.
     * Example: "lime|poz=7|colCn=4" with stored call sign 7 and column text "5" yields only
     * colCount "4".
     */
    private fun parseQrCode(code: String) : QRScanData {
        val result = QRScanData()
        val prefix = "lime|"
        val canParse = code.startsWith(prefix)

        if (!canParse) {
            // Thrown before any field is read, so a code without the prefix never changes
            // settings; the caller turns this into the failure toast.
            throw Exception("incorrect QR code")
        }

        val clear = code.removePrefix(prefix)
        // Parameters are separated by "|", and each one is matched by its name prefix. Unknown
        // names are ignored, and a repeated name keeps the last value.
        val params = clear.split("|")

        for (param in params) {
            if (param.startsWith("poz=")) {
                // Throws NumberFormatException on a non-numeric value, which aborts the whole
                // parse.
                val poz = Integer.parseInt(param.removePrefix("poz="))

                if (poz != prefs.callSignCopy) {
                    result.pozyvnoi = poz
                }
            }

            if (param.startsWith("pwd=")) {
                val pwd = param.removePrefix("pwd=")
                // Always kept when present, but buildSummary and applyQrData use it only together
                // with a changed call sign.
                result.password = pwd
            }

            if (param.startsWith("colCn=")) {
                val colCountString = param.removePrefix("colCn=")

                if (colCountString != colCountPref.text) {
                    result.colCount = colCountString
                }
            }

            if (param.startsWith("rowCn=")) {
                val rowCountString = param.removePrefix("rowCn=")

                if (rowCountString != rowCountPref.text) {
                    result.rowCount = rowCountString
                }
            }

            // Server, port and update-port entries are read only in this variant, the same
            // condition that enables the connection settings in onCreate.
            val autostart = AppSettings.isNguiVariant(this)

            if (autostart) {
                if (param.startsWith("host1=")) {
                    val host1Data = param.removePrefix("host1=").split(":")
                    val host1 = host1Data[0]
                    // Without a ":port" part, a fixed default port is used.
                    val port1 = if (host1Data.size > 1) host1Data[1] else "2008"

                    // Host and port are kept as a pair. Example: with stored host "a" and port
                    // "3000", "host1=a:3000" adds nothing, while "host1=a:3001" or "host1=b:3000"
                    // sets both.
                    if (serverPref1.text == host1) {
                        if (portPref1.text != port1) {
                            result.server1 = host1
                            result.port1 = port1
                        }
                    } else {
                        result.server1 = host1
                        result.port1 = port1
                    }
                }

                if (param.startsWith("host2=")) {
                    val host2Data = param.removePrefix("host2=").split(":")
                    val host2 = host2Data[0]
                    val port2 = if (host2Data.size > 1) host2Data[1] else "2008"

                    if (serverPref2.text == host2) {
                        if (portPref2.text != port2) {
                            result.server2 = host2
                            result.port2 = port2
                        }
                    } else {
                        result.server2 = host2
                        result.port2 = port2
                    }
                }

                if (param.startsWith("portUpd=")) {
                    val portUpd = param.removePrefix("portUpd=")

                    if (portUpd != portUpdPref.text) {
                        result.portUpd = portUpd
                    }
                }
            }
        }

        // Fields left null mean not present or unchanged, which buildSummary and applyQrData both
        // rely on.
        return result
    }

    private fun onSaveConfirmed(data: QRScanData, dialog: DialogInterface?, id: Int) {
        // The dialog and button arguments are not needed, because the positive button closes the
        // dialog itself.
        applyQrData(data)
    }

    /**
     * Builds one line per changed value for the confirm dialog and returns an empty string when
     * every field is null.
     */
    private fun buildSummary(data: QRScanData) : String {
        val summary = StringBuilder()

        val pozyvnoi = data.pozyvnoi

        if (pozyvnoi != null) {
            summary.append("Позывной: $pozyvnoi\n")

            if (data.password != null) {
                summary.append("Пароль: ")
                // The password is masked with one asterisk per character, so only its length shows
                // in the dialog.
                for (i in 1..data.password!!.length) summary.append("*")
                summary.append("\n")
            }
        }

        if (data.server1 != null) {
            val serverString = "Сервер1: ${data.server1}"
            val portString = if (data.port1 != null) ":${data.port1}" else ""
            summary.append("$serverString$portString\n")
        }

        if (data.server2 != null) {
            val serverString = "Сервер2: ${data.server2}"
            val portString = if (data.port2 != null) ":${data.port2}" else ""
            summary.append("$serverString$portString\n")
        }

        if (data.portUpd != null) {
            summary.append("Порт обновления: ${data.portUpd}\n")
        }

        if (data.colCount != null) {
            summary.append("Кол-во столбцов: ${data.colCount}\n")
        }

        if (data.rowCount != null) {
            summary.append("Кол-во строк: ${data.rowCount}\n")
        }

        // Drops the trailing newline of the last line, so the dialog message does not end in a
        // blank line.
        return summary.toString().removeSuffix("\n")
    }

    /**
     * Writes each non-null field into its preference, which stores the value. Summaries are not
     * refreshed because the screen finishes right after.
     */
    private fun applyQrData(data: QRScanData) {
        if (data.server1 != null) {
            serverPref1.text = data.server1
        }

        if (data.port1 != null) {
            portPref1.text = data.port1
        }

        if (data.server2 != null) {
            serverPref2.text = data.server2
        }

        if (data.port2 != null) {
            portPref2.text = data.port2
        }

        if (data.portUpd != null) {
            portUpdPref.text = data.portUpd
        }

        if (data.colCount != null) {
            colCountPref.text = data.colCount
        }

        if (data.rowCount != null) {
            rowCountPref.text = data.rowCount
        }

        val intent = Intent()

        val pozyvnoi = data.pozyvnoi

        // The call sign and password are not stored here; they go back to the calling activity as
        // result extras, and the password only goes with a call sign.
        if (pozyvnoi != null) {
            intent.putExtra("param_posyvnoi", pozyvnoi)

            if (data.password != null) {
                intent.putExtra("param_password", data.password)
            }
        }

        // Returns RESULT_OK with the extras even when there is no call sign, then closes the
        // screen.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Holds one scan's changes; a null field means leave that setting as it is.
     */
    private data class QRScanData(var pozyvnoi: Int? = null, var password: String? = null, var server1: String? = null,
                                  var port1: String? = null, var server2: String? = null, var port2: String? = null,
                                  var portUpd: String? = null, var colCount: String? = null, var rowCount: String? = null)
}
