/*
 * Persists one pending client event, its event text and order id, in a SQLite table so it can be
 * restored later. saveEvent empties the table before inserting, so only the latest event is kept.
 * onCreate and onUpgrade do nothing: the table is created lazily by loadEvent, which drops and
 * recreates it when it cannot be queried. Because of that, loadEvent must have run once before
 * saveEvent can store anything. loadEvent returns null when no row exists.
 */
package rhen.taxiandroid.system

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import org.slf4j.LoggerFactory
import rhen.taxiandroid.protocol.PacketClientEventRequest

class EventDbHelper(context: Context) : SQLiteOpenHelper(
        context, ClientStateDatabase.name(), null, ClientStateDatabase.version()
) {
    private val logger = LoggerFactory.getLogger(EventDbHelper::class.java)

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // metoda do obslugi zmian wersji bazy
    }

    fun saveEvent(event: PacketClientEventRequest?) {
        // Clearing first keeps at most one row; a null event therefore just empties the table.
        clearEvents()
        if (event == null) return
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(COLUMN_EVENT, event.event)
        values.put(COLUMN_ORDER_ID, event.orderid)
        db.insert(TABLE_NAME, null, values)
        logger.info("Сохранение события : $event")
    }

    fun clearEvents() {
        try {
            // Errors, such as the table not existing yet, are swallowed so clearing never throws.
            this.writableDatabase.delete(TABLE_NAME, null, null)
        } catch (th: Throwable) {
            // такой таблицы не существует, но нам пофиг
        }

        logger.info("Удаление сохраненного события  ")
    }

    fun loadEvent(): PacketClientEventRequest? {
        // Replaced by row data whenever rows exist, since an empty table returns null earlier.
        var recoveredEvent = PacketClientEventRequest("", 0)
        val db = this.writableDatabase
        var cursor: Cursor? = null
        try {
            // Probe query: if it fails, e.g. the table is missing or lacks these columns, the
            // table is dropped and recreated empty.
            db.query(TABLE_NAME, arrayOf(COLUMN_EVENT, COLUMN_ORDER_ID), null, null, null, null, null).close()
        } catch (e: Exception) {
            db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
            db.execSQL(CREATE_TABLE_SQL)
        }

        try {
            cursor = db.query(TABLE_NAME, arrayOf(COLUMN_EVENT, COLUMN_ORDER_ID), null, null, null, null, null)
        } catch (e: Exception) {
            cursor = null
        }

        if (cursor == null || cursor.count == 0) {
            cursor?.close()
            return null
        }
        if (cursor.moveToFirst()) {
            // With several rows the last one read wins; saveEvent normally leaves a single row.
            do {
                val event = cursor.getString(cursor.getColumnIndex(COLUMN_EVENT))
                val orderId = cursor.getInt(cursor.getColumnIndex(COLUMN_ORDER_ID))
                recoveredEvent = PacketClientEventRequest(event, orderId)
                logger.info("Восстановление event : $event")
            } while (cursor.moveToNext())
        }


        if (!cursor.isClosed) {
            cursor.close()
        }

        return recoveredEvent
    }

    companion object {

        private val TABLE_NAME = "tblevent"
        private val COLUMN_EVENT = "event"
        private val COLUMN_ORDER_ID = "orderid"

        private val CREATE_TABLE_SQL = "create table " +
                TABLE_NAME + " ( " +
                COLUMN_EVENT + " text, " +
                COLUMN_ORDER_ID + " integer );"
    }
}
