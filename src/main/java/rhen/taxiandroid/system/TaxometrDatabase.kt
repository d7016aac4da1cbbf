/*
 * Saves a trip meter's running state to a one-table SQLite database and restores it later, for
 * example after the app restarts. saveTaxometr copies the meter's scalar fields into columns and
 * stores the tariff, trip info list, GPS trace and last GPS point as JSON written by Jackson.
 * loadTaxometr reads the newest row back into the same TripMeter. If Jackson cannot parse a stored
 * value, it tries TariffParser or TripInfoParser instead. onCreate builds the current schema, and
 * onUpgrade adds columns one version step at a time, so the column constants, CREATE_TABLE_SQL and
 * the upgrade steps must stay in step.
 */
package rhen.taxiandroid.system

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.math.BigDecimal
import java.util.Date
import java.util.Vector
import app.gps.meter.TripMeter
import org.slf4j.LoggerFactory
import rhen.taxiandroid.protocol.GPSPointRecord
import rhen.taxiandroid.protocol.TripGpsPointList
import rhen.taxiandroid.protocol.TripMInfo
import rhen.taxiandroid.protocol.tariff.TaxometrTariff
import rhen.taxiandroid.system.tariffparse.TariffParser
import rhen.taxiandroid.system.tariffparse.TripInfoParser

/**
 * The helper opens the database lazily through writableDatabase, which both save and load use.
 */
class TaxometrDatabase(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    private val logger = LoggerFactory.getLogger(TaxometrDatabase::class.java)

    /**
     * Runs only when no database file exists yet; CREATE_TABLE_SQL already holds every column, so
     * none of the upgrade steps are needed here.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_TABLE_SQL)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Applies each version step in order from oldVersion + 1 through newVersion. For example,
        // going from 3 to 6 runs step 4 (trippoint), then step 5 (three waiting columns), then
        // step 6 (pointrunwaitingmode). A failed alter is printed and swallowed, so later steps
        // still run.
        for (v in oldVersion + 1..newVersion) {
            if (v == 2) {
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COL_TIME_MOVE_INFO + " long;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            if (v == 3) {
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COL_SESSION_KEY + " TEXT;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            if (v == 4) {
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COL_TRIP_POINT + " TEXT;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            if (v == 5) {
                // The three alters share one try, so if the first one throws, the other two are
                // skipped.
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COL_WAIT_PERIOD + " long;")
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COL_MODE_CALC_WAITING + " integer;")
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COL_LAST_TIME_RUN_CALC_FOR_WAITING + " long;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            if (v == 6) {
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COL_POINT_RUN_WAITING_MODE + " TEXT;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

    }

    /**
     * Writes the meter state as a new row. Any failure, including a failed insert, is only logged,
     * so callers cannot tell whether the save succeeded.
     */
    fun saveTaxometr(gpsMeter: TripMeter) {

        val db = writableDatabase
        // keep only the most recently saved row
        try {
            // Deletes every row except the one with the highest idx, so after the insert the table
            // holds the previous row plus the new one. On an empty table the subquery yields NULL,
            // and idx != NULL is never true in SQL, so nothing is deleted.
            db.delete(TABLE_NAME, "idx != (select max(idx) from $TABLE_NAME)", null)
        } catch (e: Exception) {
            // do nothing
        }

        try {
            val cv = ContentValues()
            cv.put(COL_ORDER_ID, gpsMeter.tripNumber)
            // The cost column is always written as 0.0; loadTaxometr reads it back only as a start
            // sum for tariffs whose own start sum is zero.
            cv.put(COL_COST, BigDecimal.ZERO.toDouble())
            cv.put(COL_DISTANCE, gpsMeter.moveDistance)
            cv.put(COL_ALL_DISTANCE, gpsMeter.totalDistance)
            cv.put(COL_IDLE_PERIOD, gpsMeter.standSum)
            cv.put(COL_TRIP_TIME, gpsMeter.standBase)
            cv.put(COL_NAME_LOGO, gpsMeter.logoName)
            try {
                // A null timeStart makes !! throw, which is caught and stored as 0. On load, 0
                // comes back as Date(0) rather than null.
                cv.put(COL_START_TIME, gpsMeter.timeStart!!.time)
            } catch (e: Exception) {
                cv.put(COL_START_TIME, 0)
            }

            // A null finish time is stored as 0 and restored as Date(0), not as null.
            val endTime = gpsMeter.finishTime
            if (endTime == null) {
                cv.put(COL_END_TIME, 0)
            } else
                cv.put(COL_END_TIME, endTime.time)

            cv.put(COL_ALL_FREE_STAND_TIME, gpsMeter.waitCharge)
            cv.put(COL_FREE_STAND_TIME, gpsMeter.freeStandTime)

            // One mapper with the Kotlin module serializes all four JSON columns. Each write has
            // its own try, so a failed column stays null and the row is still inserted.
            val mapper = ObjectMapper()
            mapper.registerModule(KotlinModule())

            try {
                cv.put(COL_TARIFF, mapper.writeValueAsString(gpsMeter.tariff))
            } catch (e: Exception) {
                logger.error(e.toString())
            }

            try {
                // The list is copied and wrapped in TripMInfoList, so loadTaxometr can read it as
                // that type and destructure its first component.
                cv.put(COL_TRIP_MINFO, mapper.writeValueAsString(TripMInfo.TripMInfoList(
                        ArrayList<TripMInfo>(gpsMeter.recorder.getTripInfoList()))
                ))
            } catch (e: Exception) {
                logger.error(e.toString())
            }

            cv.put(COL_TIME_MOVE_INFO, gpsMeter.moveSum)
            val sessionKey = gpsMeter.prefs.sessionKey
            // An empty session key leaves the column null; on load that null is restored as an
            // empty key.
            if (!TextUtils.isEmpty(sessionKey)) {
                cv.put(COL_SESSION_KEY, sessionKey)
            }

            try {
                cv.put(COL_TRIP_POINT, mapper.writeValueAsString(gpsMeter.recorder.getGpsPoints()))
            } catch (e: Exception) {
                logger.error(e.toString())
            }

            cv.put(COL_WAIT_PERIOD, gpsMeter.waitTime)
            // tripStarted is stored as 1 or 0; on load, only the value 1 counts as true.
            cv.put(COL_MODE_CALC_WAITING, if (gpsMeter.tripStarted) 1 else 0)

            // A null waitStart is stored as 0, and loadTaxometr treats 0 as no wait start.
            cv.put(COL_LAST_TIME_RUN_CALC_FOR_WAITING, if (gpsMeter.waitStart == null) 0L else gpsMeter.waitStart!!.time)

            try {
                cv.put(COL_POINT_RUN_WAITING_MODE, mapper.writeValueAsString(gpsMeter.lastGpsPoint))
            } catch (e: Exception) {
                logger.error(e.toString())
            }

            db.insert(TABLE_NAME, null, cv)

            logger.debug("Сохранение таксометра : OrderIdx=" + gpsMeter.tripNumber)
        } catch (t: Throwable) {
            logger.error("setTaxometrSum: ", t)
        }
    }

    /**
     * Removes every row, so a later loadTaxometr finds no row and returns without changing the
     * meter.
     */
    fun clearTaxometrs() {
        val db = writableDatabase
        try {
            db.delete(TABLE_NAME, null, null)
        } catch (e: Exception) {
            // do nothing
        }

    }

    /**
     * Fills gpsMeter from the newest saved row. With no row, or a failed query, the meter is left
     * untouched.
     */
    fun loadTaxometr(gpsMeter: TripMeter) {
        var cursor: Cursor? = null
        val db = writableDatabase
        try {
            // The limit is appended to the orderBy argument, so at most one row, the highest idx,
            // is returned. The differencetime column is selected but never read.
            cursor = db.query(TABLE_NAME, arrayOf(COL_ORDER_ID, COL_COST, COL_DISTANCE, COL_ALL_DISTANCE, COL_IDLE_PERIOD, COL_TRIP_TIME, COL_NAME_LOGO, COL_START_TIME, COL_END_TIME, COL_DIFFERENCE_TIME, COL_ALL_FREE_STAND_TIME, COL_FREE_STAND_TIME, COL_TARIFF, COL_TRIP_MINFO, COL_TIME_MOVE_INFO, COL_SESSION_KEY, COL_TRIP_POINT, COL_WAIT_PERIOD, COL_MODE_CALC_WAITING, COL_LAST_TIME_RUN_CALC_FOR_WAITING, COL_POINT_RUN_WAITING_MODE),
                    null, null, null, null, "idx desc limit 1")
        } catch (e: Exception) {
            logger.error("Ошибка чтения состояния таксометра2 ", e)
        }

        if (cursor == null || cursor.count == 0) {
            cursor?.close()
            return
        }

        var mapper: ObjectMapper
        var jsonMinfoList: List<TripMInfo>
        // Because of the limit, this loop body runs at most once.
        if (cursor.moveToFirst()) {
            do {
                var columnText = cursor.getString(cursor.getColumnIndex(COL_TRIP_MINFO))
                mapper = ObjectMapper()
                mapper.registerModule(KotlinModule())
                try {
                    // A null list inside the wrapper is treated as empty. The last trip info
                    // supplies the minimum speed and route number.
                    val (parsedList) = mapper.readValue(columnText, TripMInfo.TripMInfoList::class.java)

                    jsonMinfoList = parsedList ?: emptyList()
                    gpsMeter.recorder.setTripList(Vector(jsonMinfoList))
                    if (jsonMinfoList.size > 0) {
                        gpsMeter.updateMinSpeed(jsonMinfoList[jsonMinfoList.size - 1].tarificator.minSpeed.toDouble())
                        gpsMeter.routeNum = jsonMinfoList.last().routenum
                    }
                } catch (e: Exception) {
                    logger.error(e.toString())
                    // Trip text that is not valid JSON goes to TripInfoParser. On this path
                    // routeNum is not restored.
                    val minfoList = TripInfoParser.parseTripList(columnText)
                    gpsMeter.recorder.setTripList(minfoList)
                    if (minfoList.size > 0) {
                        gpsMeter.updateMinSpeed(minfoList.elementAt(minfoList.size - 1).tarificator.minSpeed.toDouble())
                    }
                }

                // The same mapper is reused for the tariff and for the later JSON columns.
                columnText = cursor.getString(cursor.getColumnIndex(COL_TARIFF))
                try {
                    val tariff = mapper.readValue<TaxometrTariff>(columnText, TaxometrTariff::class.java)
                    gpsMeter.applyTariff(tariff)
                } catch (e: Exception) {
                    logger.error(e.toString())
                    // If TariffParser also returns null, the meter keeps whatever tariff it
                    // already had.
                    val tariff = TariffParser.parseTariff(columnText)
                    if (tariff != null) gpsMeter.applyTariff(tariff)
                }

                columnText = cursor.getString(cursor.getColumnIndex(COL_TRIP_POINT))
                // The trace starts empty, so an empty column or a parse failure clears the meter's
                // points instead of keeping the old ones.
                var trace: TripGpsPointList? = TripGpsPointList(ArrayList())
                if (!TextUtils.isEmpty(columnText)) {
                    try {
                        trace = mapper.readValue(columnText, TripGpsPointList::class.java)
                    } catch (e: Exception) {
                        logger.error(e.toString())
                    }

                }

                gpsMeter.recorder.getGpsPoints().pointList.clear()
                if (trace != null)
                    gpsMeter.recorder.getGpsPoints().pointList.addAll(trace.pointList)

                // a tariff without a start sum takes the saved cost as its start sum
                val tariff = gpsMeter.tariff
                if (tariff != null) {
                    if (tariff.startSum.compareTo(BigDecimal.ZERO) == 0) {
                        // The tariff is rebuilt with every field kept except the seventh
                        // component, the start sum, which is replaced by the stored cost.
                        val (number, name, conds, grid, baseRound, finishRound, _, notCalcWithOutGps) = tariff
                        val startSum = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex(COL_COST)))
                        gpsMeter.applyTariff(TaxometrTariff(number, name, conds, grid, baseRound, finishRound, startSum ?: BigDecimal.ZERO, notCalcWithOutGps))
                    }
                }

                // Scalar fields are restored only after the tariff has been applied.
                gpsMeter.tripNumber = cursor.getInt(cursor.getColumnIndex(COL_ORDER_ID))
                gpsMeter.moveDistance = cursor.getDouble(cursor.getColumnIndex(COL_DISTANCE))
                gpsMeter.totalDistance = cursor.getDouble(cursor.getColumnIndex(COL_ALL_DISTANCE))
                gpsMeter.standSum = cursor.getLong(cursor.getColumnIndex(COL_IDLE_PERIOD))
                gpsMeter.standBase = cursor.getLong(cursor.getColumnIndex(COL_TRIP_TIME))
                gpsMeter.logoName = cursor.getString(cursor.getColumnIndex(COL_NAME_LOGO))
                gpsMeter.timeStart = Date(cursor.getLong(cursor.getColumnIndex(COL_START_TIME)))
                gpsMeter.finishTime = Date(cursor.getLong(cursor.getColumnIndex(COL_END_TIME)))
                gpsMeter.waitCharge = cursor.getLong(cursor.getColumnIndex(COL_ALL_FREE_STAND_TIME))
                gpsMeter.updateFreeStandTime(cursor.getLong(cursor.getColumnIndex(COL_FREE_STAND_TIME)))
                // A null session key, which is what saveTaxometr leaves for an empty key, is saved
                // to prefs as an empty string.
                gpsMeter.prefs.saveSessionKey(cursor.getString(cursor.getColumnIndex(COL_SESSION_KEY)) ?: "")

                gpsMeter.moveSum = cursor.getLong(cursor.getColumnIndex(COL_TIME_MOVE_INFO))
                gpsMeter.waitTime = cursor.getLong(cursor.getColumnIndex(COL_WAIT_PERIOD))
                gpsMeter.updateTripStarted(cursor.getInt(cursor.getColumnIndex(COL_MODE_CALC_WAITING)) == 1)

                val waitStart = cursor.getLong(cursor.getColumnIndex(COL_LAST_TIME_RUN_CALC_FOR_WAITING))
                // A stored 0 means no wait start; in that case the meter's existing waitStart
                // value is left as it is.
                if (waitStart != 0L) {
                    gpsMeter.waitStart = Date(waitStart)
                }

                val lastPoint = cursor.getString(cursor.getColumnIndex(COL_POINT_RUN_WAITING_MODE))
                // The last GPS point is restored only when the column holds text; a parse failure
                // keeps the current point.
                if (!TextUtils.isEmpty(lastPoint)) {
                    try {
                        gpsMeter.lastGpsPoint = mapper.readValue(lastPoint, GPSPointRecord::class.java)
                    } catch (e: Exception) {
                        logger.error(e.toString())
                    }

                }

                logger.info("Восстановление таксометра при загрузке: OrderIdx=" + gpsMeter.tripNumber)
            } while (cursor.moveToNext())
        }

        if (cursor.isClosed == false) {
            cursor.close()
        }
    }

    companion object {

        /**
         * Must equal the highest step handled in onUpgrade; the current value 6 matches the last
         * step.
         */
        private val DB_VERSION = 6
        private val DB_NAME = "taxiandroidtaxsumdb2"
        private val TABLE_NAME = "tbltaxsum"

        private val COL_ORDER_ID = "orderid"
        private val COL_COST = "cost"
        private val COL_DISTANCE = "distance"
        private val COL_ALL_DISTANCE = "alldistance"
        private val COL_IDLE_PERIOD = "idleperiod"
        private val COL_TRIP_TIME = "timetrip"
        private val COL_NAME_LOGO = "namelogo"
        private val COL_START_TIME = "starttime"
        private val COL_END_TIME = "endtime"
        private val COL_DIFFERENCE_TIME = "differencetime"
        private val COL_ALL_FREE_STAND_TIME = "allfreestandtime"
        private val COL_FREE_STAND_TIME = "freestandtime"
        private val COL_TARIFF = "tariff"
        private val COL_TRIP_MINFO = "tripminfo"
        private val COL_TIME_MOVE_INFO = "timemoveinfo"
        private val COL_SESSION_KEY = "sessionkey"
        private val COL_TRIP_POINT = "trippoint"
        private val COL_WAIT_PERIOD = "waitperiod"
        private val COL_MODE_CALC_WAITING = "modecalcwaiting"
        private val COL_LAST_TIME_RUN_CALC_FOR_WAITING = "lasttimeruncalcforwaiting"
        private val COL_POINT_RUN_WAITING_MODE = "pointrunwaitingmode"

        /**
         * Lists every column, including those that onUpgrade adds to older databases.
         */
        private val CREATE_TABLE_SQL = ("create table " + TABLE_NAME
                + " (idx integer primary key autoincrement, "
                + COL_ORDER_ID + " integer, "
                + COL_COST + " double, "
                + COL_DISTANCE + " double, "
                + COL_ALL_DISTANCE + " double, "
                + COL_IDLE_PERIOD + " long, "
                + COL_TRIP_TIME + " long, "
                + COL_NAME_LOGO + " TEXT, "
                + COL_START_TIME + " long, "
                + COL_END_TIME + " long, "
                + COL_DIFFERENCE_TIME + " long, "
                + COL_ALL_FREE_STAND_TIME + " long, "
                + COL_FREE_STAND_TIME + " long, "
                + COL_TARIFF + " TEXT, "
                + COL_TRIP_MINFO + " TEXT, "
                + COL_TIME_MOVE_INFO + " long, "
                + COL_SESSION_KEY + " TEXT, "
                + COL_TRIP_POINT + " TEXT, "
                + COL_WAIT_PERIOD + " long, "
                + COL_MODE_CALC_WAITING + " integer, "
                + COL_LAST_TIME_RUN_CALC_FOR_WAITING + " long, "
                + COL_POINT_RUN_WAITING_MODE + " TEXT "
                + ");")
    }

}
