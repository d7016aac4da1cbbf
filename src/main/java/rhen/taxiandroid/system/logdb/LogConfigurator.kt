/*
 * Sets up the root log4j logger from values kept in private shared preferences. The constructor
 * reads the saved level and upload base URL, applies the level, and attaches a RemoteLogAppender
 * with a pattern layout plus an AndroidLogAppender. setLogLevel and setSendApiUrl change the live
 * logger or appender and write the new value back, so the next start reads it. Use getInstance,
 * because each construction adds another pair of appenders to the root logger.
 */
package rhen.taxiandroid.system.logdb

import android.content.Context
import android.util.Log
import org.apache.log4j.Level
import org.apache.log4j.Logger
import org.apache.log4j.PatternLayout
import app.log.android.AndroidLogAppender
import rhen.taxiandroid.ngui.TaxiApplication

class LogConfigurator {

    private val rootLogger = Logger.getRootLogger()
    private val prefsName = "limeLogSharedPrefs"
    private val logLevelKey = "logLevel"
    private val sendUrlKey = "logSendApiUrl"
    private val uploadPath = "/autocabinet/uploadlog"
    private val logPattern = "%d - [%c:%M:%L] - %p : %m%n"
    private val tag = "LimeLogConfigurator"

    /**
     * Kept so that setSendApiUrl can retarget uploads after init; it is null only until
     * configureAppender runs.
     */
    var appender : RemoteLogAppender? = null
        private set

    //<editor-fold desc="Init logger">
    init {
        // This runs before configureAppender. setLogLevel also writes the level back, so a first
        // run with nothing stored saves 0 (OFF).
        setLogLevel(readLogLevel())
        configureAppender(readSendUrl())
    }

    private fun configureAppender(apiSendUrl : String?)
    {
        val dbAppender = RemoteLogAppender()
        dbAppender.setSendUrl(apiSendUrl)
        dbAppender.layout = PatternLayout(logPattern)
        appender = dbAppender
        rootLogger.addAppender(dbAppender)
        rootLogger.addAppender( AndroidLogAppender() )
    }
    //</editor-fold>

    //<editor-fold desc="Read / Save settings from shared prefs">
    private fun readLogLevel() : Int {
        return try {
            val prefs = TaxiApplication.getApplication().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            // A missing key or a failed read gives 0, which setLogLevel maps to OFF.
            prefs.getInt(logLevelKey, 0)
        } catch (e : Exception){
            Log.e(tag, "error get from shared prefs", e)
            0
        }
    }

    private fun saveLogLevel(level: Int) {
        // Values outside 0..2 are stored as 1, so -1 or 3 is saved as 1.
        val levelToSet =
            if(level < 0 || level > 2)
                1
            else
                level
        val sharedPreferences = TaxiApplication.getApplication().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val ed = sharedPreferences.edit()
        ed.putInt(logLevelKey, levelToSet)
        ed.commit()
    }

    private fun saveSendUrl(sendUrl: String?) {
        val sharedPreferences = TaxiApplication.getApplication().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val ed = sharedPreferences.edit()
        ed.putString(sendUrlKey, sendUrl)
        ed.commit()
    }

    fun readSendUrl(): String? {
        try {
            val sharedPreferences = TaxiApplication.getApplication().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val value = sharedPreferences.getString(sendUrlKey, null)
            // Only the base URL is stored, and the upload path is appended here, matching the URL
            // that setSendApiUrl hands to the appender.
            if (value != null) return value + uploadPath
        } catch (e : Exception){
            Log.e(tag, "error get from shared prefs", e)
        }
        return null
    }
    //</editor-fold>

    //<editor-fold desc="setters">
    fun setLogLevel(level : Int): Unit {
        // Any value other than 0, 1 or 2 turns logging off.
        val logLevel = when(level)
        {
            0 -> Level.OFF
            1 -> Level.INFO
            2 -> Level.DEBUG
            else -> Level.OFF
        }
        rootLogger.level = logLevel
        this.saveLogLevel(level)
    }

    fun setSendApiUrl(sendApiUrl : String) {
        appender?.setSendUrl(sendApiUrl + uploadPath)
        this.saveSendUrl(sendApiUrl)
    }
    //</editor-fold>

    //<editor-fold desc="Realization singleton pattern">
    companion object {
        private var instance: LogConfigurator? = null
        /**
         * The first call creates the instance, and later calls return that same one.
         */
        fun getInstance(): LogConfigurator {
            if (instance == null) {
                instance = LogConfigurator()
            }
            return instance!!
        }
    }
    //</editor-fold>
}
