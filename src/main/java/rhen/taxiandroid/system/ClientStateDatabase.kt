/*
 * Stores one snapshot of a Session.ClientState (state codes, the current order's fields, its
 * tariff and the shift period) in a one-row SQLite table and loads it back. saveState deletes
 * every row and inserts a single new row built from the state. restoreState reads the first row,
 * rebuilds an OrderRecord in which the fields the table does not hold get fixed values, and falls
 * back to state -1 with OrderRecord.NullOrderRecord when no row can be read. The companion holds
 * the schema, which onCreate builds for new databases and onUpgrade extends, one version at a
 * time, for older files.
 */
package rhen.taxiandroid.system

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.math.BigDecimal
import java.util.Date
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.OrderCostRecord
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.ShiftPeriod
import rhen.taxiandroid.protocol.tariff.TaxometrTariff
import rhen.taxiandroid.system.tariffparse.TariffParser

/**
 * The companion's databaseName and versionNumber go straight to SQLiteOpenHelper, so opening a
 * file created at a lower version runs onUpgrade before any query here.
 */
class ClientStateDatabase(context: Context) : SQLiteOpenHelper(context, databaseName, null, versionNumber) {

    private val logger: Logger = LoggerFactory.getLogger(ClientStateDatabase::class.java)

    /**
     * Fills target in place and returns nothing. The result is either the stored row or a fixed
     * reset state, decided by the res flag below.
     */
    fun restoreState(target: Session.ClientState) {
        // Opening the database runs onCreate or onUpgrade first if needed. A writable handle is
        // used because the probe below may drop and recreate the table.
        val sqLiteDatabase = writableDatabase
        var cursor: Cursor? = null
        // Probe the table layout; if the query fails the table is recreated
        try {
            sqLiteDatabase.query(tableName,
                    arrayOf(stateColumn, orderIdColumn, commentColumn, fromColumn, toColumn, tariffColumn, encryptedTariffColumn, fioColumn, phoneCatColumn, nameLogoColumn, sumTariffGridColumn, waitingColumn, distanceColumn, endTimeColumn, finishOrderTimeColumn, statusCompleteColumn, subStateColumn, notSendEventColumn, maxCreditColumn, maxCreditPercentColumn, phoneColumn, addressListColumn, isBonusTripColumn, paymentTypeColumn, districtIdxColumn, canClientLateColumn, canTaxWaitTimeColumn, canCancelOrderColumn, cancelOrderTimestampColumn, cancelOrderUntilTimestampColumn, shiftStartTimeColumn, shiftEndTimeColumn), null, null, null, null, null).close()
        } catch (e: Exception) {
            // Recreating the table discards any saved row. The query below then finds no rows, and
            // restoreState ends in the reset branch at the bottom.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS $tableName")
            sqLiteDatabase.execSQL(createTableSql)
        }
        try {
            // A failure here leaves cursor null, which, like an empty table, leads to the reset
            // branch.
            cursor = sqLiteDatabase.query(tableName,
                    arrayOf(stateColumn, orderIdColumn, commentColumn, fromColumn, toColumn, tariffColumn, encryptedTariffColumn, fioColumn, phoneCatColumn, nameLogoColumn, sumTariffGridColumn, waitingColumn, distanceColumn, endTimeColumn, finishOrderTimeColumn, statusCompleteColumn, subStateColumn, notSendEventColumn, maxCreditColumn, maxCreditPercentColumn, phoneColumn, addressListColumn, isBonusTripColumn, paymentTypeColumn, districtIdxColumn, canClientLateColumn, canTaxWaitTimeColumn, canCancelOrderColumn, cancelOrderTimestampColumn, cancelOrderUntilTimestampColumn, shiftStartTimeColumn, shiftEndTimeColumn), null, null, null, null, null)
        } catch (e: Exception) {
            cursor = null
        }

        // Stays false on a null cursor, zero rows or a failed moveToFirst. Only a fully read row
        // sets it to true.
        var res = false
        if (cursor != null && cursor.count > 0) {
            // Only the first row is used. saveState deletes before inserting, so it normally
            // leaves exactly one row.
            if (cursor.moveToFirst()) {
                val idx = cursor.getInt(cursor.getColumnIndex(orderIdColumn))
                val com = cursor.getString(cursor.getColumnIndex(commentColumn))
                val ftext = cursor.getString(cursor.getColumnIndex(fromColumn))
                val ttext = cursor.getString(cursor.getColumnIndex(toColumn))
                var tar: TaxometrTariff?
                val tariffStr = cursor.getString(cursor.getColumnIndex(tariffColumn))
                // saveState never writes tariffColumn, so rows it saved have null here and take
                // the JSON branch. The plain-text parse below only runs when that column has
                // content.
                if (tariffStr == null || "" == tariffStr) {

                    val tariffJson = cursor.getString(cursor.getColumnIndex(encryptedTariffColumn))
                    try {
                        // KotlinModule lets Jackson build Kotlin classes through their
                        // constructors. Any exception is logged, and the same string is then
                        // handed to the hex decoder.
                        tar = ObjectMapper().registerModule(KotlinModule()).readValue(tariffJson, TaxometrTariff::class.java)
                    } catch (e: Exception) {
                        logger.error(e.toString())
                        // Fall back to the older hex-encoded tariff format
                        tar = TariffParser.parseTariff(TariffParser.decodeHex(tariffJson))
                    }

                } else {
                    tar = TariffParser.parseTariff(tariffStr)
                }

                val fio = cursor.getString(cursor.getColumnIndex(fioColumn))
                val phonecat = cursor.getString(cursor.getColumnIndex(phoneCatColumn))
                val namelogo = cursor.getString(cursor.getColumnIndex(nameLogoColumn))
                val waiting = cursor.getInt(cursor.getColumnIndex(waitingColumn))
                val distance = cursor.getInt(cursor.getColumnIndex(distanceColumn))
                // The value is epoch milliseconds, written by saveState from Date.time, and
                // rebuilt into a Date on the next line.
                val ft = cursor.getLong(cursor.getColumnIndex(finishOrderTimeColumn))
                val fot = Date(ft)
                val statcomplete = cursor.getString(cursor.getColumnIndex(statusCompleteColumn))

                // BigDecimal.valueOf works from Double.toString, so a stored 0.1 comes back as
                // 0.1, not as the long binary expansion that new BigDecimal(0.1) would give.
                val maxcred = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex(maxCreditColumn)))
                val maxcredPercent = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex(maxCreditPercentColumn)))
                val crsphone = cursor.getString(cursor.getColumnIndex(phoneColumn))
                // The address list string must be parsed with the same coder that saveState used
                // in packToStr, or the round trip will not match.
                val b64decoder = Base64AddressCoder.getInstance()
                val addresslist = AddressRecord.parseFromStr(cursor.getString(cursor.getColumnIndex(addressListColumn)), b64decoder)

                // saveState puts these flags as Booleans, which SQLite stores as 1 or 0. Because
                // of that, == 1 here and != 0 below give the same result.
                val isbonustrip = cursor.getInt(cursor.getColumnIndex(isBonusTripColumn)) == 1
                val paymenttype = cursor.getInt(cursor.getColumnIndex(paymentTypeColumn))

                val districtidx = cursor.getInt(cursor.getColumnIndex(districtIdxColumn))
                val canclientlate = cursor.getInt(cursor.getColumnIndex(canClientLateColumn)) != 0
                val cantaxwaittime = cursor.getInt(cursor.getColumnIndex(canTaxWaitTimeColumn)) != 0

                val cancancelorder = cursor.getInt(cursor.getColumnIndex(canCancelOrderColumn)) != 0
                val cancancelordertimestamp = cursor.getLong(cursor.getColumnIndex(cancelOrderTimestampColumn))
                val cancelordertimestampuntil = cursor.getLong(cursor.getColumnIndex(cancelOrderUntilTimestampColumn))
                // Neither the arrival time nor the cost record is saved, so a restored order
                // always starts with zero minutes and an empty OrderCostRecord.
                val arrivingTimeMinutes = BigDecimal.ZERO
                val orderCostRecord = OrderCostRecord()

                // Fields the table does not hold get fixed values here: zeros, empty strings,
                // false, and new Date() for both timestamps. After a restart these parts of the
                // order therefore reflect the moment of restore, not the original order.
                val rec = OrderRecord(idx, phonecat, ftext, ttext, fio, com, Date(), waiting, distance, namelogo, fot, statcomplete, 0.0, 0.0, false, false, Date(), 0, "", 0, 0, tar, 0, false, false, maxcred, maxcredPercent, isbonustrip, paymenttype, crsphone, addresslist, "", arrivingTimeMinutes, districtidx, orderCostRecord, canclientlate, cantaxwaittime, cancancelorder, 0, "", cancancelordertimestamp, cancelordertimestampuntil)
                val st = cursor.getInt(cursor.getColumnIndex(stateColumn))
                val substate = cursor.getInt(cursor.getColumnIndex(subStateColumn))

                val shiftStartTime = cursor.getLong(cursor.getColumnIndex(shiftStartTimeColumn))
                val shiftEndTime = cursor.getLong(cursor.getColumnIndex(shiftEndTimeColumn))

                target.state = st
                // Only subState is saved, so the single stored value is copied into both
                // statePhotoOsmotr and subState.
                target.statePhotoOsmotr = substate
                target.subState = substate

                // These transient fields get the same values as in the reset branch below. A
                // restore therefore never carries a message, dynamic coefficient or photo note
                // across restarts.
                target.message = ""
                target.hasNotCompleteOrder = false
                target.dynKoef = 0.0
                target.gradeDynKoef = 0
                target.photoDelayNote = ""
                target.orderRecord = rec
                // saveState writes 0 for a missing period or a missing endpoint, so a 0 in either
                // column means no period. In that case target.shiftPeriod keeps whatever it held
                // before, and the reset branch does not clear it either.
                if (shiftStartTime != 0L && shiftEndTime != 0L) {
                    target.shiftPeriod = ShiftPeriod(Date(shiftStartTime), Date(shiftEndTime))
                }

                logger.info("Восстановление cтатуса : $target")

                res = true
            }
        }

        // The cursor is closed on both the restored and the empty path before the reset check.
        if (cursor != null && !cursor.isClosed) {
            cursor.close()
        }

        if (!res) {
            // -1 marks "nothing restored". Callers can tell this apart from any stored state
            // together with NullOrderRecord.
            target.state = -1
            target.statePhotoOsmotr = 0
            target.subState = 0
            target.message = ""
            target.hasNotCompleteOrder = false
            target.dynKoef = 0.0
            target.gradeDynKoef = 0
            target.photoDelayNote = ""

            target.orderRecord = OrderRecord.NullOrderRecord
        }
    }

    /**
     * Overwrites the stored snapshot with st. After it returns, restoreState reads back exactly
     * these values.
     */
    fun saveState(st: Session.ClientState) {
        val sqLiteDatabase = writableDatabase

        try {
            // Clearing the table first keeps it to the one row inserted below. An exception from
            // delete is swallowed, and the insert still runs.
            sqLiteDatabase.delete(tableName, null, null)
        } catch (e: Exception) {
        }

        val cv = ContentValues()
        cv.put(stateColumn, st.state)
        cv.put(orderIdColumn, st.orderRecord.idx)
        cv.put(commentColumn, st.orderRecord.comment)
        cv.put(fromColumn, st.orderRecord.from)
        cv.put(toColumn, st.orderRecord.to)

        try {
            // If serialisation throws, encryptedTariffColumn is left out of cv and stored as NULL.
            // restoreState then hands null to the JSON parser and, after that fails, to the hex
            // decoder.
            cv.put(encryptedTariffColumn, ObjectMapper().registerModule(KotlinModule()).writeValueAsString(st.orderRecord.tariff))
        } catch (e: Exception) {
            logger.error(e.toString())
        }

        cv.put(fioColumn, st.orderRecord.fio)
        cv.put(phoneCatColumn, st.orderRecord.phoneCat)
        cv.put(nameLogoColumn, st.orderRecord.nameLogo)
        cv.put(waitingColumn, st.orderRecord.waiting)
        cv.put(distanceColumn, st.orderRecord.distance)

        // finishOrderTime is stored as epoch milliseconds and rebuilt with Date(ft) in
        // restoreState.
        cv.put(finishOrderTimeColumn, st.orderRecord.finishOrderTime.time)
        cv.put(statusCompleteColumn, st.orderRecord.statusComplete)

        cv.put(subStateColumn, st.subState)

        // Converting to double keeps about 15 to 17 significant digits. A BigDecimal with more
        // digits comes back rounded.
        cv.put(maxCreditColumn, st.orderRecord.maxcredit.toDouble())
        cv.put(maxCreditPercentColumn, st.orderRecord.maxcredit_percent.toDouble())
        cv.put(phoneColumn, st.orderRecord.phone)

        val b64encoder = Base64AddressCoder.getInstance()

        // The whole address list becomes one string in a single TEXT column. restoreState splits
        // it again with AddressRecord.parseFromStr.
        val base64 = AddressRecord.packToStr(st.orderRecord.addressList, b64encoder)

        cv.put(addressListColumn, base64)
        cv.put(isBonusTripColumn, st.orderRecord.isbonustrip)
        cv.put(paymentTypeColumn, st.orderRecord.paymenttype)
        cv.put(districtIdxColumn, st.orderRecord.idxDistrict)
        cv.put(canClientLateColumn, st.orderRecord.isCanClientLate)
        cv.put(canTaxWaitTimeColumn, st.orderRecord.isCanTaxWaitTime)
        cv.put(canCancelOrderColumn, st.orderRecord.isCanCancelOrder)
        cv.put(cancelOrderTimestampColumn, st.orderRecord.timestampCancelOrderEnabled)
        cv.put(cancelOrderUntilTimestampColumn, st.orderRecord.timestampShowcancelordertimeUntil)


        // A null period, or a null start or end, becomes 0L. For example, a period with only a
        // start time saves start = millis and end = 0, and restoreState then skips rebuilding the
        // period.
        val shiftStartTime = st.shiftPeriod?.startTime?.time ?: 0L
        val shiftEndTime = st.shiftPeriod?.endTime?.time ?: 0L

        cv.put(shiftStartTimeColumn, shiftStartTime)
        cv.put(shiftEndTimeColumn, shiftEndTime)


        // The idx column is filled by AUTOINCREMENT, so every save gets a new key, while
        // restoreState only reads the first row.
        sqLiteDatabase.insert(tableName, null, cv)

        logger.info("Сохранение cтатуса : $st")
    }

    /**
     * A fresh database gets the full current schema at once, so onUpgrade never runs for it.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        sqLiteDatabase.execSQL(createTableSql)
    }

    /**
     * Adds, per version step, the columns later versions introduced, so an existing file reaches
     * the layout of createTableSql without losing its row.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A lower newVersion leaves the schema untouched.
        if (oldVersion > newVersion)
            return

        // Every version from oldVersion up to and including newVersion is applied
        var i = oldVersion
        // The loop runs the step for i = oldVersion as well as for newVersion itself; i is compared
        // before it is incremented, so a call with oldVersion 9 and newVersion 11 runs steps 9, 10
        // and 11. Each step adds the columns of one version, and a failed ALTER is only logged so
        // later steps still run.
        do {
            // Version 1 files gain the JSON tariff column that saveState writes and restoreState
            // reads when the plain tariff column is empty.
            if (i == 1)
                try {
                    sqLiteDatabase.execSQL("alter table $tableName add $encryptedTariffColumn TEXT;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            if (i == 2)
                try {
                    sqLiteDatabase.execSQL("alter table $tableName add $phoneColumn TEXT;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            if (i == 3)
                try {
                    sqLiteDatabase.execSQL("alter table $tableName add $sumTariffGridColumn double;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            if (i == 4)
                try {
                    sqLiteDatabase.execSQL("alter table $tableName add $addressListColumn TEXT;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            if (i == 5) {
                try {
                    sqLiteDatabase.execSQL("alter table $tableName add $isBonusTripColumn integer;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    sqLiteDatabase.execSQL("alter table $tableName add $paymentTypeColumn integer;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (i == 6)
                try {
                    sqLiteDatabase.execSQL("alter table $tableName add $districtIdxColumn integer;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            if (i == 7) {
                try {
                    sqLiteDatabase.execSQL("alter table $tableName add $canClientLateColumn integer;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    sqLiteDatabase.execSQL("alter table $tableName add $canTaxWaitTimeColumn integer;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    sqLiteDatabase.execSQL("alter table $tableName add $canCancelOrderColumn integer;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // No step exists for version 8, so passing through 8 adds no column.
            if (i == 9) {
                try {
                    sqLiteDatabase.execSQL("alter table $tableName add $cancelOrderTimestampColumn long;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            if (i == 10) {
                try {
                    sqLiteDatabase.execSQL("alter table $tableName add $cancelOrderUntilTimestampColumn long;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Both ALTERs share one try block. If adding the start column fails, for example
            // because it already exists, the end column is not attempted in this step.
            if (i == 11) {
                try {
                    sqLiteDatabase.execSQL("alter table $tableName add $shiftStartTimeColumn long;")
                    sqLiteDatabase.execSQL("alter table $tableName add $shiftEndTimeColumn long;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } while (i++ != newVersion)
    }

    /**
     * name() and version() expose the private file name and schema version. All other constants
     * stay internal to this class.
     */
    companion object DbInfo {

        fun name(): String {
            return databaseName
        }

        fun version(): Int {
            return versionNumber
        }

        /**
         * Raising this number triggers onUpgrade on existing files. A new column therefore needs
         * both a step there and an entry in createTableSql.
         */
        private val versionNumber = 11
        private val databaseName = "taxiandroidstatedb"
        private val tableName = "tblstateclient"
        private val stateColumn = "stateclient"
        private val orderIdColumn = "orderid"
        private val commentColumn = "commenttxt"
        private val fromColumn = "fromtxt"
        private val toColumn = "totxt"
        private val tariffColumn = "tariff"
        private val encryptedTariffColumn = "tariff_encrypted"
        private val fioColumn = "fio"
        private val phoneCatColumn = "phonecat"
        private val nameLogoColumn = "namelogo"
        private val sumTariffGridColumn = "summatarifgrid2"
        private val waitingColumn = "waiting"
        private val distanceColumn = "distance"
        private val endTimeColumn = "endtime"
        private val finishOrderTimeColumn = "finishordertime"
        private val statusCompleteColumn = "statuscomplete"
        private val subStateColumn = "substateclient"
        private val notSendEventColumn = "notsendevent"
        private val maxCreditColumn = "maxcredit"
        private val maxCreditPercentColumn = "maxcredit_percent"
        private val phoneColumn = "phone"
        private val addressListColumn = "addresslist"
        private val isBonusTripColumn = "isbonustrip"
        private val paymentTypeColumn = "paymenttype"
        private val districtIdxColumn = "idxdistrict"
        private val canClientLateColumn = "canclientlate"
        private val canTaxWaitTimeColumn = "cantaxwaittime"
        private val canCancelOrderColumn = "canCancelOrder"
        private val cancelOrderTimestampColumn = "canCancelOrderTimestamp"
        private val cancelOrderUntilTimestampColumn = "canCancelOrderUntilTimestamp"
        private val shiftStartTimeColumn = "shiftPeriodStartTime"
        private val shiftEndTimeColumn = "shiftPeriodEndTime"

        /**
         * SQLite derives column affinity from the declared type name: "integer" gives INTEGER,
         * "double" gives REAL and "TEXT" gives TEXT. "long" matches none of these, so it gets
         * NUMERIC, which still stores whole-number millisecond values as integers. Several columns
         * declared here, such as tariff, summatarifgrid2, endtime and notsendevent, are never
         * written by saveState.
         */
        private val createTableSql = ("create table $tableName (idx integer primary key autoincrement, "
                + stateColumn + " integer, " + orderIdColumn + " integer, "
                + commentColumn + " TEXT, " + fromColumn + " TEXT, " + toColumn + " TEXT, " + tariffColumn + " TEXT, " + encryptedTariffColumn + " TEXT, " + fioColumn + " TEXT, " + phoneCatColumn + " TEXT, " + nameLogoColumn + " TEXT, " + sumTariffGridColumn + " double, " + waitingColumn + " integer, " + distanceColumn + " integer, " + endTimeColumn + " TEXT, " + finishOrderTimeColumn + " long, " + statusCompleteColumn + " TEXT, " + subStateColumn + " integer, " + notSendEventColumn + " TEXT,"
                + maxCreditColumn + " double, " + maxCreditPercentColumn + " double,"
                + phoneColumn + " TEXT, " + addressListColumn + " TEXT, "
                + isBonusTripColumn + " integer, "
                + paymentTypeColumn + " integer, "
                + districtIdxColumn + " integer, "
                + canClientLateColumn + " integer, "
                + canTaxWaitTimeColumn + " integer, "
                + canCancelOrderColumn + " integer, "
                + cancelOrderTimestampColumn + " long, "
                + cancelOrderUntilTimestampColumn + " long, "
                + shiftStartTimeColumn + " long, "
                + shiftEndTimeColumn + " long"
                + " );")
    }
}
