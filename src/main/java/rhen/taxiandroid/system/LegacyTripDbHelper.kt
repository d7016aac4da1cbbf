package rhen.taxiandroid.system

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.slf4j.Logger
import org.slf4j.LoggerFactory

// Helper for the older trip database; it is only used to delete the trips stored there.
class LegacyTripDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    private val log: Logger = LoggerFactory.getLogger(LegacyTripDbHelper::class.java)

    /**
     * Nothing is created, so on a device without the old database the delete fails and is ignored.
     */
    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion : Int, newVersion : Int) {}

    fun clearTrips() {
        try {
            val db: SQLiteDatabase = this.writableDatabase
            // Deletes every row of the older table; the database file itself stays.
            db.delete(TABLE_NAME, null, null)
        } catch (e: Throwable) {
            // Failures are ignored.
        }
    }

    companion object {
        private const val DB_VERSION = 1
        private const val DB_NAME = "taxiandroidtripdb"
        private const val TABLE_NAME = "trips"
    }
}
