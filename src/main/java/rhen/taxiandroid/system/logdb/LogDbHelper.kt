/*
 * Log lines are kept in one SQLite table: add inserts each line with its time, selectMessages
 * reads the oldest back, and deleteBefore removes lines up to a cutoff.
 */
package rhen.taxiandroid.system.logdb

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class LogEntry(val message: String, val time: Long)

/**
 * The log lines waiting to be sent, in time order; lines older than three days are dropped.
 */
class LogDbHelper(context: Context) : SQLiteOpenHelper(context, "limelog.db", null, 1) {
    private val table = "log"
    /**
     * 3 × 24 × 3600 × 1000 = 259,200,000 ms; the L suffix makes the product a Long.
     */
    private val keepMs = 3 * 24 * 3600 * 1000L

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("create table $table (id integer primary key autoincrement, time integer, message text)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun add(message: String, time: Long) {
        val values = ContentValues()
        values.put("time", time)
        values.put("message", message)
        writableDatabase.insert(table, null, values)
    }

    fun deleteOutdated() {
        // The cutoff is the current time minus keepMs, so lines exactly three days old are deleted
        // too.
        deleteBefore(System.currentTimeMillis() - keepMs)
    }

    /** Deletes the lines logged at or before time. */
    fun deleteBefore(time: Long) {
        writableDatabase.delete(table, "time <= ?", arrayOf(time.toString()))
    }

    fun selectMessages(limit: Int): List<LogEntry> {
        val result = ArrayList<LogEntry>()
        // Ordering by time, then id, keeps lines logged in the same millisecond in insert order;
        // limit caps the rows returned.
        readableDatabase.query(table, arrayOf("message", "time"), null, null, null, null, "time, id", limit.toString()).use { c ->
            while (c.moveToNext()) result.add(LogEntry(c.getString(0), c.getLong(1)))
        }
        return result
    }
}
