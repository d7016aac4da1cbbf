/*
 * Holds the taxi driver app's configuration and runtime state: server endpoints, call sign and
 * password, theme, districts, tariffs and the flags the server sends. Construction creates the
 * files directory, builds the ApkListParser over it, installs the crash handler and then runs
 * loadPreferences, which fills fields from two stores: the private "myCustomSharedPrefs" file and
 * the default preferences behind the settings screen. Several setters write through to the private
 * file with one shared editor. Theme changes persist the new theme and ask the Session to close
 * the current activity, so session must be assigned before changeThemeMode or a theme switch runs,
 * or the !! throws.
 */
package rhen.taxiandroid.system

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.format.DateUtils
import android.widget.Toast
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.File
import java.security.SecureRandom
import java.util.Date
import java.util.TimeZone
import lime.taxi.driver.id191.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.frmBlockByState
import rhen.taxiandroid.ngui.frmGPSMeter
import rhen.taxiandroid.ngui.frmStoyanList
import rhen.taxiandroid.protocol.District
import rhen.taxiandroid.protocol.GPSPointRecord
import rhen.taxiandroid.protocol.tariff.TaxometrTariff
import rhen.taxiandroid.register.RegisterDataHolder
import rhen.taxiandroid.register.result.RegisterData

class AppSettings(private val context: Context) {

    private val logger: Logger = LoggerFactory.getLogger(AppSettings::class.java)
    /**
     * Private store for values the app writes itself; the default preferences read in
     * loadPreferences and savePozyvnoi are a separate file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * One editor is reused by every writer here; some callers commit synchronously and others
     * apply asynchronously.
     */
    private val prefsEditor: SharedPreferences.Editor = prefs.edit()

    companion object {
        private const val PREFS_NAME = "myCustomSharedPrefs"
        // Only this package reads servers and ports from user settings in loadPreferences; every
        // other package takes them straight from resources.
        fun isNguiVariant(ctx: Context): Boolean = "rhen.taxiandroid.ngui" == ctx.packageName
        // Returned by getThemeCode for any theme other than "day".
        private const val NIGHT_FLAG = Int.MIN_VALUE
    }

    var currentScreen: String = ""
    /**
     * Read on each access, so it reflects the latest saveFcmToken and stays null until one has
     * run.
     */
    val fcmToken: String? get() = prefs.getString(fcmTokenPrefKey, null)
    private val fcmTokenPrefKey = "fcmSenderId_last_sended_token"

    var server1 = ""; var port1 = 2008; var server2 = ""; var port2 = 2008; var portUpdate = 80
    var callSign = 123; lateinit var password: String
    var rowCount = 4; var colCount = 4
    // Offset in hours, -5 = utc-5
    var timeZoneOffset = TimeZone.getDefault().rawOffset / 1000 / 3600

    private lateinit var theme: String
    lateinit var themeMode: String
        private set
    /**
     * theme is lateinit and is first set in loadPreferences, so this is only valid after
     * construction finishes.
     */
    val isDayTheme: Boolean get() = theme == "day"
    var isMeetOrder = false; var isMeetOrderForAuto = false; var isPredvarOrderForAuto = false
    var orderAccepted = false; var isShowDynKoef = false; var autoStart = false; var finished = false

    val tariffs = ArrayList<TaxometrTariff>()
    private var soundFreeOrderValue = true
    /**
     * The setter commits synchronously; loadPreferences fills the backing field directly, so
     * loading does not write back.
     */
    var soundFreeOrder: Boolean
        get() = soundFreeOrderValue
        set(value) { soundFreeOrderValue = value; prefsEditor.putBoolean("soundFreeOrder", value); prefsEditor.commit() }
    var currentDistrictId = -1; var address = ""
    private var mapAppPackage: String? = null
    var notSaveEkip = false; var isShowDynKoefDetail = false; var cached = false; var startTaxWaitType = 0
    var waitTime = 0; var seatCount = 0; var orientation = 0; var zone = 0

    val connectTimeout: Long = 5000; val reconnectDelay: Long = 15000; val pingInterval: Long = 60000
    val updateDelay: Long = 20000; val retryDelay: Long = 25000

    val pendingOrders = ArrayList<Int>()
    var statusLabels: Array<String> = arrayOf("Да", "Нет", "Стою ниже", "Стою выше", "Стою у шлагбаума", "Подъезжаю", "Закройте смену", "Задерживаюсь", "Уточните адрес", "Подъехать со двора?", "Неправильная стоянка", "Другое")
    /**
     * Evaluated during property initialization; always ends with "/", and init creates the
     * directory before anything uses it.
     */
    val baseDir = buildFilesDirPath()
    var districts: List<District> = ArrayList()
        set(availableDistrictsList) { field = availableDistrictsList; selectDefaultDistrict() }
    private var incompatiblePrograms = ""

    var session: Session? = null
    var version: String; var buildNumber = 0
    var firstLaunch = true; var viewTitle = ""
    val androidId: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    var registerData: RegisterData? = null
    var taxometerRemoveAfterNSec = 0
    var debugMode = false; var tariffIndex = 0
    var orderCount = 0; var queuePosition = 0
    /**
     * Sentinel compared by identity, so a server District with id -1 does not count as unknown.
     */
    private val unknownDistrict = District(-1, "Неизвестно", false)
    var currentDistrict: District = unknownDistrict
    var restartSkipped: Boolean = false
        set(value) { field = value; prefsEditor.putBoolean(context.resources.getString(R.string.pref_is_not_restart_taxometer), value); prefsEditor.apply() }
    var isShowClientLate = false
    var taximeterRunning: Boolean = false
    var lastCompletedOrderIdx: Int = 0
        set(value) { field = value; prefsEditor.putInt(context.resources.getString(R.string.pref_idx_last_completed_order), value); prefsEditor.apply() }
    var currency: String? = null
    var sessionKey = ""
    var askRating = false
    var serverUrl = ""
    var credentials: Credentials? = null
    /**
     * Read from storage on each access; an empty string means saveTripUuid has not stored one.
     */
    val tripUuid get() = prefs.getString(context.resources.getString(R.string.tripuuid), "")!!
    var workingShift: Boolean = false
    // Server settings (PacketPrefsCommon), filled by the Session when they arrive
    var isPayByCardEnabled = false; var callClientDirect = false; var freeOrderListShowDistance = false
    var showCostInOrderList = false; var breakingnewsid = -1; var isShowFeatures = false
    var limDistEnableTax = 0; var intervalSendGPS = 0; var showFreeOrder_strict = false; var maxFinishRayonCnt = 0
    // Breaking news and new features are shown once per run
    var newsShown = false
    // Wait times ("1,3,5") the order being answered allows; the Session sets them with the offer or the free order
    var waitingList = ""
    /**
     * Entries that are not integers are dropped, e.g. "1, x,5" gives [1, 5] and an empty string
     * gives an empty list.
     */
    fun waitTimes(): ArrayList<Int> = ArrayList(waitingList.split(",").mapNotNull { it.trim().toIntOrNull() })
    fun isGrayWhenNotChecked(): Boolean = prefs.getBoolean("grayWhenNotChecked", true)
    fun setPermissionRequestState(state: String?) { prefsEditor.putString("permissionRequestState", state); prefsEditor.apply() }
    var offlineMode = false; var dialogVisible = false

    val fileStore: ApkListParser
    private val schemeSeparator = "//"
    val sunCalculator = SunTimeCalculator()

    /**
     * Order matters: the directory exists before ApkListParser gets baseDir, and the crash handler
     * is the default handler before loadPreferences runs. version has no initializer, so it must
     * be assigned here.
     */
    init {
        File(baseDir).mkdirs(); fileStore = ApkListParser(baseDir); initCrashHandler(); loadPreferences()
        version = "5.0.50"
    }

    /**
     * commit writes the theme synchronously before the session is asked to close the current
     * activity.
     */
    private fun saveThemeAndRestart(newTheme: String) {
        theme = newTheme; prefsEditor.putString("currTheme", newTheme); prefsEditor.commit()
        val session = this.session!!
        logger.debug("CatchError 2 OldState = " + session.clientState.state + ",OldSubState = " + session.clientState.subState)
        session.requestCloseCurrentActivity()
    }

    /**
     * The mode is stored first because updateThemeByGps reads themeMode. With a null point, "day"
     * or "night" is applied at once and may already close the activity; any other mode leaves the
     * theme as is. The close request below runs in every case.
     */
    fun changeThemeMode(mode: String) {
        themeMode = mode; prefsEditor.putString("currThemeMode", themeMode); prefsEditor.commit()
        updateThemeByGps(null)
        val session = this.session!!
        logger.debug("CatchError 1 OldState = " + session.clientState.state + ",OldSubState = " + session.clientState.subState)
        session.requestCloseCurrentActivity()
    }

    /**
     * True only when the agreement was never accepted and the license URL resource is non-empty.
     */
    val isLicenseNeeded: Boolean
        get() {
            val isNeeded: Boolean
            isNeeded = !prefs.getBoolean("acceptedLicenseAgreement", false)
            val licenseUrl = context.getString(R.string.license_agreement_url)
            val result = isNeeded && "" != licenseUrl
            return result
        }

    /**
     * The in-memory call sign and metrics profile always change; the default-preferences copy,
     * kept as a string like the settings screen stores it, is skipped when notSaveEkip is set.
     */
    fun savePozyvnoi(callSign: Int) {
        saveCallSign(callSign)
        if (notSaveEkip) return
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = defaultPrefs.edit()
        editor.putString(context.resources.getString(R.string.pref_pozyvnoi), callSign.toString()); editor.commit()
    }

    /**
     * Sets call sign 0 and an empty password; under notSaveEkip only memory changes.
     */
    fun resetCredentials() { savePozyvnoi(0); savePassword("") }

    // Alternates between server1 and server2 on each call
    val serverAddress: String
        get() {
            // With no second server the flag is forced true, so every call returns server1 and
            // leaves the flag false, making serverPort port1.
            if (!useFallbackServer && "" == server2) { useFallbackServer = true }
            val prevUseFallbackServer = useFallbackServer
            useFallbackServer = !useFallbackServer
            return if (prevUseFallbackServer) server1 else server2
        }

    /**
     * Starts true, so the first serverAddress returns server1; the next returns server2 if one is
     * set.
     */
    private var useFallbackServer = true
    /**
     * Reflects the flag after serverAddress toggled it, so it must be read after serverAddress to
     * pair port1 with server1 and port2 with server2.
     */
    val serverPort: Int get() = if (!useFallbackServer) port1 else port2
    val callSignCopy: Int get() = callSign
    val fullVersion: String get() = "$version.$buildNumber"

    /**
     * Linear scan returning the first match; an empty list or unknown id gives the fixed fallback
     * name.
     */
    fun getDistrictName(districtId: Int): String {
        for (district in districts) { if (district.idx == districtId) { return district.name } }
        return "Не определен"
    }

    /**
     * The field is always updated; only persistence depends on notSaveEkip.
     */
    fun savePassword(password: String) { this.password = password; if (notSaveEkip) return; prefsEditor.putString("password", password); prefsEditor.commit() }

    // Format: "package|description;package|description"
    fun getIncompatiblePrograms(): Collection<IncompatibleProgram> {
        val result = ArrayList<IncompatibleProgram>()
        if (incompatiblePrograms.isEmpty()) return result
        // Trailing empty pieces are dropped. For "a.b|Desc; c.d ;|x" the entries give
        // ("a.b","Desc"), then ("c.d","(не указано)"), and "|x" is skipped because its package
        // part is empty.
        val entries = incompatiblePrograms.split(";".toRegex()).dropLastWhile { it.isEmpty() }
        for (entry in entries) {
            val parts = entry.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
            if (parts.isEmpty()) continue
            // Trimming removes spaces and control characters at both ends.
            val packageName = parts[0].trim { it <= ' ' }
            if (packageName.isEmpty()) continue
            val description = if (parts.size >= 2) parts[1].trim { it <= ' ' } else "(не указано)"
            result.add(IncompatibleProgram(packageName, description))
        }
        return result
    }

    /**
     * Only runs while no district has been chosen; the first district flagged as default wins.
     */
    private fun selectDefaultDistrict() {
        if (currentDistrict !== unknownDistrict) return
        for (district in districts) {
            if (district.isDefault) { currentDistrict = district; break }
        }
    }

    private fun buildFilesDirPath(): String = context.filesDir.toString() + "/"

    /**
     * The reporter is installed before it becomes the default handler for uncaught exceptions on
     * all threads.
     */
    private fun initCrashHandler() {
        CrashReporter.install()
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter.instance)
    }

    /**
     * Does not touch preferences; savePozyvnoi and loadPreferences decide persistence.
     */
    private fun saveCallSign(sign: Int) { callSign = sign; MetricaTracker.updateUserProfile(context, sign) }

    fun getThemeCode(): Int { return if (this.theme == "day") 0 else NIGHT_FLAG }

    /**
     * For the ngui variant each port is parsed separately, so a bad value shows a toast and keeps
     * the previous number (2008 or 80 on first load) without stopping the rest of loading.
     */
    fun loadPreferences() {
        val resources = context.resources
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)

        if (isNguiVariant(context)) {
            server1 = sharedPrefs.getString(resources.getString(R.string.pref_server1), resources.getString(R.string.server1))!!
            server2 = sharedPrefs.getString(resources.getString(R.string.pref_server2), resources.getString(R.string.server2))!!
            try { port1 = sharedPrefs.getString(resources.getString(R.string.pref_port1), resources.getString(R.string.port1))!!.toInt() }
            catch (ex: Exception) { Toast.makeText(context, "Неправильно введён порт 1", Toast.LENGTH_LONG).show() }
            try { port2 = sharedPrefs.getString(resources.getString(R.string.pref_port2), resources.getString(R.string.port2))!!.toInt() }
            catch (ex: Exception) { Toast.makeText(context, "Неправильно введён порт 2", Toast.LENGTH_LONG).show() }
            try { portUpdate = sharedPrefs.getString(resources.getString(R.string.pref_portupd), resources.getString(R.string.portupd))!!.toInt() }
            catch (ex: Exception) { Toast.makeText(context, "Неправильно введён порт обновления", Toast.LENGTH_LONG).show() }
        } else {
            server1 = resources.getString(R.string.server1); server2 = resources.getString(R.string.server2)
            port1 = resources.getString(R.string.port1).toInt(); port2 = resources.getString(R.string.port2).toInt()
            portUpdate = resources.getString(R.string.portupd).toInt()
        }
        try { saveCallSign(sharedPrefs.getString(resources.getString(R.string.pref_pozyvnoi), resources.getString(R.string.pozyvnoi))!!.toInt()) }
        catch (ex: Exception) { Toast.makeText(context, "Неправильно введён позывной", Toast.LENGTH_LONG).show() }
        try { colCount = sharedPrefs.getString(resources.getString(R.string.pref_colCount), resources.getString(R.string.colCount))!!.toInt() }
        catch (ex: Exception) { Toast.makeText(context, "Неправильное кол-во столбцов", Toast.LENGTH_LONG).show() }
        try { rowCount = sharedPrefs.getString(resources.getString(R.string.pref_rowCount), resources.getString(R.string.rowCount))!!.toInt() }
        catch (ex: Exception) { Toast.makeText(context, "Неправильное кол-во строк", Toast.LENGTH_LONG).show() }
        // Any failure, including a stored non-number, falls back to orientation 0 without a toast.
        try { orientation = sharedPrefs.getString(resources.getString(R.string.pref_orient), 0.toString())!!.toInt() }
        catch (ignore: Throwable) { orientation = 0 }

        // A stored deviceId becomes the default password; when it is missing or 0 a random int,
        // possibly negative, is used. The default only applies when no "password" key exists and
        // is not saved here.
        var defaultPassword = prefs.getInt("deviceId", 0).toString()
        if ("0" == defaultPassword) {
            val random = SecureRandom()
            val randomInt = random.nextInt(); defaultPassword = randomInt.toString()
        }
        try { password = prefs.getString("password", defaultPassword)!! }
        catch (cce: ClassCastException) { val defaultInt = defaultPassword.toInt(); password = prefs.getInt("password", defaultInt).toString(); savePassword(password) }
        themeMode = prefs.getString("currThemeMode", "day")!!
        theme = prefs.getString("currTheme", "day")!!
        mapAppPackage = prefs.getString("choosedMapAppsPackageName", null)
        soundFreeOrderValue = prefs.getBoolean("soundFreeOrder", true)
        notSaveEkip = sharedPrefs.getBoolean(resources.getString(R.string.pref_notSaveEkip), false)
        restartSkipped = prefs.getBoolean(resources.getString(R.string.pref_is_not_restart_taxometer), false)
        lastCompletedOrderIdx = prefs.getInt(context.resources.getString(R.string.pref_idx_last_completed_order), 0)
        // Cleared on every load; nothing here restores it from storage.
        credentials = null
        try {
            val mapper = ObjectMapper(); mapper.registerModule(KotlinModule())
            // A missing key or unreadable JSON raises an exception that leaves registerData null.
            registerData = mapper.readValue(prefs.getString(context.getString(R.string.pref_register_data), null), RegisterData::class.java)
        } catch (ex: Exception) { registerData = null }
    }

    fun buildBaseUrl(): String { return "http://" + server1 + ":" + portUpdate + "/taxiandroid/" }
    fun setIncompatiblePrograms(incompatiblePrgs: String) { this.incompatiblePrograms = incompatiblePrgs }
    fun saveTripUuid(tripToken: String) { prefsEditor.putString(context.resources.getString(R.string.tripuuid), tripToken); prefsEditor.apply() }
    fun saveFcmToken(value: String) { prefsEditor.putString(fcmTokenPrefKey, value); prefsEditor.apply() }
    /**
     * After the first session key arrives, registration data is cleared from the holder and from
     * storage, where it is stored as serialized null.
     */
    fun saveSessionKey(sessionKey: String) { this.sessionKey = sessionKey; if (registerData != null) { RegisterDataHolder.clean(); saveRegisterData(null) } }

    fun getAuthServerUrl(): String {
        val schemeSeparatorIndex = serverUrl.indexOf(schemeSeparator)
        return serverUrl.substring(0, schemeSeparatorIndex + schemeSeparator.length) + callSign + ':' + sessionKey + '@' + serverUrl.substring(schemeSeparatorIndex + schemeSeparator.length, serverUrl.length)
    }

    fun getMapAppPackage(): String = mapAppPackage ?: ""

    /**
     * The field changes before serialization, so a failed write still updates memory; the
     * exception is swallowed and storage keeps the old JSON.
     */
    fun saveRegisterData(registerData: RegisterData?) {
        val mapper = ObjectMapper(); mapper.registerModule(KotlinModule())
        this.registerData = registerData
        try { val regDataJson = mapper.writeValueAsString(registerData)
            prefsEditor.putString(context.resources.getString(R.string.pref_register_data), regDataJson); prefsEditor.commit()
        } catch (ex: Exception) { }
    }

    fun setLicenseAccepted(accepted: Boolean) { prefsEditor.putBoolean("acceptedLicenseAgreement", accepted); prefsEditor.commit() }
    fun markBreakingNewsViewed(newsId: Int) { prefsEditor.putBoolean("viewedbreakingnewsid_$newsId", true); prefsEditor.commit() }

    /**
     * Fixed modes win; for any other mode a GPS point is needed, and the sun times are computed in
     * GMT for the point's date.
     */
    fun updateThemeByGps(point: GPSPointRecord?) {
        logger.debug("calcCurrTheme currThemeMode=$themeMode")
        var currTheme = theme; var newCalcTheme = theme
        if (themeMode == "day") newCalcTheme = themeMode
        else if (themeMode == "night") newCalcTheme = themeMode
        else if (point != null) {
            val GPSTime = point.gpsTime; val d = Date(GPSTime)
            logger.debug("calcCurrTheme point = $point d.GMT=" + d.toGMTString() + " point.getGPSTime()=$GPSTime")
            val gmtTimeZone = TimeZone.getTimeZone("GMT")
            val sunRise = sunCalculator.getSunrise(point.latitude, point.longitude, d, gmtTimeZone)
            val sunset = sunCalculator.getSunset(point.latitude, point.longitude, d, gmtTimeZone)
            logger.debug("calcCurrTheme GMT sunRise:" + sunRise?.toGMTString() + " sunset:" + sunset?.toGMTString())
            // If either time is missing the method returns and the theme stays unchanged.
            var sunRiseMs = sunRise?.time ?: return; val sunSetMs = sunset?.time ?: return
            // Makes sunrise precede sunset, e.g. sunrise 22:00 GMT and sunset 12:00 GMT on the
            // same date move sunrise to 22:00 the day before.
            if (sunRiseMs > sunSetMs) sunRiseMs -= DateUtils.DAY_IN_MILLIS
            val sunRisePrevMs = sunRiseMs - DateUtils.DAY_IN_MILLIS; val sunSetPrevMs = sunSetMs - DateUtils.DAY_IN_MILLIS
            val sunRiseNextMs = sunRiseMs + DateUtils.DAY_IN_MILLIS; val sunSetNextMs = sunSetMs + DateUtils.DAY_IN_MILLIS
            logger.debug("calcCurrTheme millis sunRiseMs:" + sunRiseMs + " sunSetMs:" + sunSetMs + " sunRisePrevMs:" + sunRisePrevMs + " sunSetPrevMs:" + sunSetPrevMs + " sunRiseNextMs:" + sunRiseNextMs + " sunSetNextMs:" + sunSetNextMs)
            // Day means strictly inside one of three windows (the day before, the day itself or
            // the day after), so times just past midnight GMT still match; 05:00 GMT in the
            // example above is day.
            newCalcTheme = if ((GPSTime > sunRisePrevMs && GPSTime < sunSetPrevMs) || (GPSTime > sunRiseMs && GPSTime < sunSetMs) || (GPSTime > sunRiseNextMs && GPSTime < sunSetNextMs)) "day" else "night"
            logger.debug("calcCurrTheme $newCalcTheme")
        }
        // A null point (from changeThemeMode) always applies a change; a GPS-driven change applies
        // only on one of the three listed screens, otherwise it waits for a later point.
        if (currTheme != newCalcTheme) {
            if (point == null) saveThemeAndRestart(newCalcTheme)
            else if (currentScreen == frmStoyanList::class.java.name || currentScreen == frmBlockByState::class.java.name || currentScreen == frmGPSMeter::class.java.name) {
                saveThemeAndRestart(newCalcTheme)
            }
        }
    }

    /**
     * Replaces contents in place so holders of tariffs see the new list; passing this.tariffs
     * itself empties it.
     */
    fun setTariffs(tariffs: List<TaxometrTariff>) { this.tariffs.clear(); this.tariffs.addAll(tariffs) }

    class IncompatibleProgram(val pkgName: String, val pkgDescr: String)
    class Credentials(val pozivnoy: Int, val password: String)

    /**
     * Storing null removes the key, and getMapAppPackage then returns "".
     */
    fun setMapAppPackage(packageName: String?) {
        mapAppPackage = packageName
        prefsEditor.putString("choosedMapAppsPackageName", packageName)
        prefsEditor.commit()
    }

    /**
     * Written asynchronously with apply; getPrefBoolean reads the same private store.
     */
    fun savePrefBoolean(name: String, value: Boolean) { prefsEditor.putBoolean(name, value); prefsEditor.apply() }
    /**
     * Each news id has its own key and reads as not viewed until markBreakingNewsViewed stores
     * true.
     */
    fun isBreakingNewsViewed(newsId: Int): Boolean = prefs.getBoolean("viewedbreakingnewsid_$newsId", false)
    fun clearBreakingNewsViewed(newsId: Int) { prefsEditor.putBoolean("viewedbreakingnewsid_$newsId", false); prefsEditor.commit() }
    fun getPrefBoolean(name: String): Boolean = prefs.getBoolean(name, false)
}
