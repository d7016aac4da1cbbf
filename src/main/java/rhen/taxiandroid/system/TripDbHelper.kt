/*
 * Stores completed trips in a local SQLite table, one row per TripInfo, in a database file
 * separate from the older trip database. addTrip flattens a trip into columns and stores its
 * TripMInfo list and route parts as Jackson JSON text. The trips getter reads every row back into
 * TripInfo objects and falls back to TripInfoParser when the stored TripMInfo text is not that
 * JSON. onCreate builds the full current table, while onUpgrade adds the columns introduced by
 * each schema version, so the column constants, CREATE_TABLE_SQL, DB_VERSION and the upgrade steps
 * must change together.
 */
package rhen.taxiandroid.system

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rhen.taxiandroid.protocol.RoutePartGpsData
import rhen.taxiandroid.protocol.RoutePartDataList
import rhen.taxiandroid.protocol.TripInfo
import rhen.taxiandroid.protocol.TripMInfo
import rhen.taxiandroid.system.tariffparse.TripInfoParser
import java.math.BigDecimal
import java.sql.Date
import java.util.ArrayList
import java.util.Vector

class TripDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    private val log: Logger = LoggerFactory.getLogger(TripDbHelper::class.java)
    /**
     * One mapper with the Kotlin module serves both reads and writes, so TripMInfoList and
     * RoutePartDataList use the same JSON shape on both sides.
     */
    private val mapper = ObjectMapper().registerModule(KotlinModule())

    /**
     * Each call reads the whole table with no filter and no sort order, so rows come back in
     * whatever order SQLite returns them.
     */
    val trips: List<TripInfo>
        get() {
            val arrayList: ArrayList<TripInfo> = ArrayList<TripInfo>()
            // A writable handle is taken because a failed query recreates the table below.
            val db: SQLiteDatabase = this.writableDatabase
            var cursor: Cursor? = null
            try {
                // Every column is requested, including those added by onUpgrade; if the table
                // lacks any of them, the query throws and the catch recreates the table.
                cursor = db.query(
                    TABLE_NAME,
                    arrayOf(
                        ORDER_ID,
                        COST,
                        DISTANCE,
                        ALL_DISTANCE,
                        IDLE_PERIOD,
                        TIME_TRIP,
                        ID_TARIFF,
                        TARIFFNAME,
                        START_TIME,
                        END_TIME,
                        FREE_STAND,
                        TRIP_MINFO,
                        FIX_SUM,
                        START_SUM,
                        COSTFIX,
                        COSTTAX,
                        TIME_MOVE,
                        WAIT_PERIOD,
                        SUMMGPSTARIFFGRID,
                        UUID,
                        ROUTE_PART_DATA_LIST
                    ),
                    null,
                    null,
                    null,
                    null,
                    null
                )
            } catch (e: Exception) {
                // The table cannot be read: recreate it empty
                log.error("selectTrip: ${e.message}")
                // Dropping the table loses every stored trip; cursor stays null, so this call
                // returns an empty list.
                db.execSQL(DROP_TABLE_SQL)
                db.execSQL(CREATE_TABLE_SQL)
                log.info("RecreateTable ")
            }
            arrayList.clear()
            if (cursor == null) {
                return arrayList
            }
            try {
                // moveToFirst is false on an empty table, which gives an empty list.
                if (cursor.moveToFirst()) {
                    do {
                        // Column indexes are looked up by name for each row, so the order of the
                        // projection list does not matter here.
                        val columnIndex = cursor.getColumnIndex(TRIP_MINFO)
                        var tripMList: Vector<TripMInfo>
                        val strTripMInfo = cursor.getString(columnIndex)
                        try {
                            // The !! turns a missing list into an exception, so that case also
                            // falls through to TripInfoParser, along with any text the mapper
                            // cannot read.
                            tripMList = Vector<TripMInfo>(mapper.readValue(strTripMInfo, TripMInfo.TripMInfoList::class.java).list!!)
                        } catch (e: Exception) {
                            tripMList = TripInfoParser.parseTripList(strTripMInfo)
                        }

                        val colRoutePartDataList = cursor.getString(cursor.getColumnIndex(ROUTE_PART_DATA_LIST))
                        var routePartDataList : List<RoutePartGpsData> = mutableListOf()
                        try {
                            // A value the mapper cannot read is logged, and the trip keeps an
                            // empty route list.
                            routePartDataList = mapper.readValue(colRoutePartDataList, RoutePartDataList::class.java).list
                        }
                        catch (e: Exception) {
                            log.error("$e")
                        }

                        // Values come back in the form addTrip stored them: money as doubles
                        // rebuilt into BigDecimal, and times as epoch milliseconds turned into
                        // java.sql.Date below.
                        var cost = cursor.getDouble(cursor.getColumnIndex(COST))
                        var distance = cursor.getDouble(cursor.getColumnIndex(DISTANCE))
                        var allDistance = cursor.getDouble(cursor.getColumnIndex(ALL_DISTANCE))
                        var idlePeriod = cursor.getLong(cursor.getColumnIndex(IDLE_PERIOD))
                        var timeTrip = cursor.getLong(cursor.getColumnIndex(TIME_TRIP))
                        var lStarttime = cursor.getLong(cursor.getColumnIndex(START_TIME))
                        var lEndtime = cursor.getLong(cursor.getColumnIndex(END_TIME))
                        var iOrder = cursor.getInt(cursor.getColumnIndex(ORDER_ID))
                        var lFreeStand = cursor.getLong(cursor.getColumnIndex(FREE_STAND))
                        var costFix = cursor.getDouble(cursor.getColumnIndex(COSTFIX))
                        var costTax = cursor.getDouble(cursor.getColumnIndex(COSTTAX))
                        var sTariff = cursor.getString(cursor.getColumnIndex(TARIFFNAME))
                        var iTariffId = cursor.getInt(cursor.getColumnIndex(ID_TARIFF))
                        var nTimeMove = cursor.getLong(cursor.getColumnIndex(TIME_MOVE))
                        var lWaitPeriod = cursor.getLong(cursor.getColumnIndex(WAIT_PERIOD))
                        var summgpstariffgrid = cursor.getDouble(cursor.getColumnIndex(SUMMGPSTARIFFGRID))
                        var sUUID = cursor.getString(cursor.getColumnIndex(UUID))
                        // Arguments up to the UUID are positional, so their order must match the
                        // TripInfo constructor; only the route list is passed by name.
                        val ti = TripInfo(
                            BigDecimal.valueOf(cost),
                            distance,
                            allDistance,
                            idlePeriod,
                            timeTrip,
                            Date(lStarttime),
                            Date(lEndtime),
                            iOrder,
                            lFreeStand,
                            tripMList,
                            BigDecimal.valueOf(costFix),
                            BigDecimal.valueOf(costTax),
                            sTariff,
                            iTariffId,
                            nTimeMove,
                            lWaitPeriod,
                            BigDecimal.valueOf(summgpstariffgrid),
                            sUUID,
                            routePartDataList = routePartDataList
                        )
                        arrayList.add(ti)
                        log.debug("selectTrip: $ti")
                    } while (cursor.moveToNext())
                }
            } finally {
                // Closed on every path, also when reading a row throws.
                if (!cursor.isClosed) {
                    cursor.close()
                }
            }
            return arrayList
        }

    /**
     * A fresh install gets the full current schema in one statement and never runs onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_TABLE_SQL)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion : Int, newVersion : Int) {
        // Each step from oldVersion + 1 to newVersion runs in order, so a database several
        // versions behind gets every missing column. Going from 5 to 8 skips step 5 (WAIT_PERIOD)
        // and runs steps 6, 7 and 8.
        for (version in oldVersion + 1..newVersion) {
            if (version == 2) {
                // Each ALTER has its own try, so a column that already exists makes only that
                // statement fail and print a trace; the later steps still run.
                try {
                    db.execSQL("alter table $TABLE_NAME add column $FIX_SUM integer;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    db.execSQL("alter table $TABLE_NAME add column $START_SUM integer;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (version == 3) {
                try {
                    db.execSQL("alter table $TABLE_NAME add column $COSTFIX double;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    db.execSQL("alter table $TABLE_NAME add column $COSTTAX double;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (version == 4) {
                try {
                    db.execSQL("alter table $TABLE_NAME add column $TIME_MOVE long;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (version == 5) {
                try {
                    db.execSQL("alter table $TABLE_NAME add column $WAIT_PERIOD long;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (version == 6) {
                try {
                    db.execSQL("alter table $TABLE_NAME add column $SUMMGPSTARIFFGRID double;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (version == 7) {
                try {
                    db.execSQL("alter table $TABLE_NAME add column $UUID text;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // A new schema version needs a step here equal to the new DB_VERSION, plus the column
            // in CREATE_TABLE_SQL, because onCreate never runs these steps.
            if (version == 8) {
                try {
                    db.execSQL("alter table $TABLE_NAME add column $ROUTE_PART_DATA_LIST text;")
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Any failure, including opening the database, is logged at info level and the trip is not
     * stored; the caller gets no signal.
     */
    fun addTrip(ti: TripInfo) {
        log.debug("addTrip: $ti")
        try {
            val db: SQLiteDatabase = this.writableDatabase
            val contentValues = ContentValues()
            contentValues.put(ORDER_ID, ti.orderId)
            // BigDecimal amounts, here and for cost_fix, cost_tax and summgpstariffgrid, are
            // stored as doubles, so they pass through binary floating point before trips rebuilds
            // them.
            contentValues.put(COST, ti.cost.toDouble())
            contentValues.put(DISTANCE, ti.distance)
            contentValues.put(ALL_DISTANCE, ti.allDistance)
            contentValues.put(IDLE_PERIOD, ti.idlePeriod)
            contentValues.put(TIME_TRIP, ti.timeTrip)
            contentValues.put(ID_TARIFF, ti.tariffIdx)
            contentValues.put(TARIFFNAME, ti.tariffName)
            // Start and end times are stored as epoch milliseconds from Date.time.
            contentValues.put(START_TIME, ti.startTime.time)
            contentValues.put(END_TIME, ti.endTime.time)
            contentValues.put(FREE_STAND, ti.freeStand)
            try {
                // The list is copied into an ArrayList and wrapped in TripMInfoList so the JSON
                // matches what trips reads. If serializing fails, the column is left out of the
                // row.
                val tripMInfos = TripMInfo.TripMInfoList(ArrayList(ti.tripMList))
                contentValues.put(TRIP_MINFO, mapper.writeValueAsString(tripMInfos))
            } catch (e: Exception) {
                log.error("$e")
            }
            contentValues.put(COSTFIX, ti.cost_fix.toDouble())
            contentValues.put(COSTTAX, ti.cost_tax.toDouble())
            contentValues.put(TIME_MOVE, ti.timeMove)
            contentValues.put(WAIT_PERIOD, ti.waitPeriod)
            contentValues.put(SUMMGPSTARIFFGRID, ti.summgpstariffgrid.toDouble())
            contentValues.put(UUID, ti.uuid)
            try
            {
                // If this fails, the column is omitted and stored as NULL, which trips then logs
                // and reads as an empty route list.
                contentValues.put(ROUTE_PART_DATA_LIST, mapper.writeValueAsString(RoutePartDataList(ti.routePartDataList)))
            }
            catch (e: Exception) {
                log.error("$e")
            }

            // Each call adds a new row with idx assigned by autoincrement; there is no unique key
            // on orderId or uuid, so adding the same trip twice gives two rows.
            db.insert(TABLE_NAME, null, contentValues)
        } catch (e: Exception) {
            log.info("addTrip: ${e.message}")
        }
    }

    /**
     * Deletes every row but keeps the table and the schema version; errors of any kind are
     * ignored.
     */
    fun clearTrips() {
        try {
            val db: SQLiteDatabase = this.writableDatabase
            db.delete(TABLE_NAME, null, null)
        } catch (e: Throwable) {
        }
    }

    companion object {
        /**
         * Must equal the highest step handled in onUpgrade; raising it without adding a step
         * leaves the schema of existing installs unchanged.
         */
        private const val DB_VERSION = 8
        /**
         * This file name differs from the older trip database's, so both can exist on one device.
         */
        private const val DB_NAME = "taxiandroidtripdb2"
        private const val TABLE_NAME = "trips2"
        private const val ORDER_ID = "orderId"
        private const val COST = "cost"
        private const val DISTANCE = "distance"
        private const val ALL_DISTANCE = "alldistance"
        private const val IDLE_PERIOD = "idleperiod"
        private const val TIME_TRIP = "timetrip"
        private const val ID_TARIFF = "idtariff"
        private const val TARIFFNAME = "tariffname"
        private const val START_TIME = "starttime"
        private const val END_TIME = "endtime"
        private const val FREE_STAND = "freestand"
        private const val TRIP_MINFO = "tripminfo"
        private const val FIX_SUM = "fixsum"
        private const val START_SUM = "startsum"
        private const val COSTFIX = "costfix"
        private const val COSTTAX = "costtax"
        private const val TIME_MOVE = "timemove"
        private const val WAIT_PERIOD = "waitperiod"
        private const val SUMMGPSTARIFFGRID = "summgpstariffgrid"
        private const val UUID = "uuid"
        private const val ROUTE_PART_DATA_LIST = "routepartdatalist"
        /**
         * Used only when the trips query fails, to rebuild the table empty.
         */
        private const val DROP_TABLE_SQL = "drop table if exists $TABLE_NAME"
        /**
         * Must list every column the upgrade steps add, since new installs get only this
         * statement. SQLite gives the "double" columns REAL affinity and the "long" ones NUMERIC
         * affinity.
         */
        private const val CREATE_TABLE_SQL =
            "create table $TABLE_NAME (idx integer primary key autoincrement, " +
                    "$ORDER_ID integer, " +
                    "$COST double, " +
                    "$DISTANCE double, " +
                    "$ALL_DISTANCE double, " +
                    "$IDLE_PERIOD long, " +
                    "$TIME_TRIP long, " +
                    "$ID_TARIFF integer, " +
                    "$TARIFFNAME text, " +
                    "$START_TIME long, " +
                    "$END_TIME long, " +
                    "$FREE_STAND long," +
                    "$TRIP_MINFO text," +
                    "$FIX_SUM integer," +
                    "$START_SUM integer," +
                    "$COSTFIX double, " +
                    "$COSTTAX double," +
                    "$TIME_MOVE long ," +
                    "$WAIT_PERIOD long," +
                    "$SUMMGPSTARIFFGRID double," +
                    "$UUID text, " +
                    "$ROUTE_PART_DATA_LIST text ) "
    }
}
