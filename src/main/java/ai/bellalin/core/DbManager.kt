/*
 * Wraps a writable SQLite database behind a shared, lease-counted manager that subclasses name and
 * construct. Callers get the shared manager from acquireDatabase, run inserts, updates, deletes,
 * queries, counts and table creates or drops, then call closeDatabase. The shared instance and
 * openCounter live in the companion object under one lock. Every database method catches and logs
 * exceptions; those that return a value then give -1 or an empty list.
 */
package ai.bellalin.core

import ai.bellalin.common.utils.Logger
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.annotation.VisibleForTesting

internal abstract class DbManager {
    private val TAG: String = DbManager::class.java.name

    /**
     * Stays null if opening failed. Each later `!!` then throws inside its method's try, and the
     * catch logs it and returns the sentinel.
     */
    private var database: SQLiteDatabase? = null

    /** Opens the writable database when the manager is constructed **/
    init {
        try {
            // A null app context throws here and is caught, which leaves database null.
            database = DatabaseHelper(dbName, SdkGlobals.helper.getAppContext()!!).writableDatabase
        } catch (e: Exception) {
            Logger.iLog(TAG, "Exception occurred while getting writable Database connection", e)
        }
    }

    companion object {
        // One manager and one lease count for every acquirer, whichever manager it acquired through
        @Volatile private var instance: DbManager? = null
        /**
         * Guards both openCounter and instance, so counting and creation never interleave.
         */
        private val lock = Any()
        /**
         * Goes up once per acquireDatabase call and down once per closeDatabase call.
         */
        var openCounter = 0

        fun noop() {}

        @VisibleForTesting
        fun resetForTesting() {
        }
    }

    /**
     * Read by init to name the database file.
     */
    abstract val dbName: String

    /**
     * Called only inside the lock, when no shared instance exists.
     */
    abstract fun newInstance(): DbManager

     fun acquireDatabase(): DbManager {

        // Each acquire is balanced by a closeDatabase call
        synchronized(lock) { openCounter++ }
        // Double-checked locking: the volatile read skips the lock once an instance exists. The
        // second check stops two threads that both saw null from each building one. The counter
        // rises even when an existing instance is returned.
        return instance ?: synchronized(lock) {
           instance ?: newInstance().also { instance = it }
        }
    }

     fun insertRow(tableName: String, contentValues: ContentValues): Long {
        var lastInsertedId = -1L
        try {
            // With CONFLICT_IGNORE, a row that violates a constraint is skipped and -1 is
            // returned, the same value as for a caught failure.
            lastInsertedId = database!!.insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE)
        } catch (e: Exception) {
            Logger.iLog(TAG, "Exception occurred while inserting into DB table $tableName", e)
        }

        return lastInsertedId
    }

     fun deleteRows(tableName: String, whereClause: String, whereArgs: Array<String>): Int {
        var affectedCount = -1
        try {
            affectedCount = database!!.delete(tableName, whereClause, whereArgs)
        } catch (e: Exception) {
            Logger.iLog(TAG, "Exception occurred while deleting from DB for table $tableName", e)
        }
        return affectedCount
    }

     fun updateRows(tableName: String, contentValues: ContentValues, whereClause: String, whereArgs: Array<String>): Int {
        var affectedCount = -1
        try {
            // Returns the number of rows changed; rows that hit a conflict under CONFLICT_IGNORE
            // are left unchanged.
            affectedCount = database!!.updateWithOnConflict(tableName, contentValues, whereClause, whereArgs, SQLiteDatabase.CONFLICT_IGNORE)
        } catch (e: Exception) {
            Logger.iLog(TAG, "Exception occurred while updating in DB", e)
        }

        return affectedCount
    }

     fun queryRows(tableName: String, columns: Array<String>?, whereClause: String?, whereArgs: Array<String>?, groupBy: String?, having: String?, orderBy: String?, limit: String?): List<ContentValues> {
        val rows = ArrayList<ContentValues>()
        var cursor: Cursor? = null
        var row: ContentValues
        try {
            cursor = database!!.query(tableName, columns, whereClause, whereArgs, groupBy, having, orderBy, limit)
            // moveToFirst is false for an empty result, so no rows yields an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // A fresh ContentValues for each row keeps the list entries from sharing data.
                    row = ContentValues()
                    android.database.DatabaseUtils.cursorRowToContentValues(cursor, row)
                    rows.add(row)
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            Logger.iLog(TAG, "Exception occurred while querying the DB for table $tableName", e)
        } finally {
            // Runs on both success and failure, so the cursor is always released.
            cursor?.close()
        }

        return rows
    }

     fun countRows(tableName: String, whereClause: String? = null, whereArgs: Array<String>? = null): Long {
        var nrows = -1L
        try {
            // A null whereClause counts every row in the table.
            nrows = android.database.DatabaseUtils.queryNumEntries(database, tableName, whereClause, whereArgs)
        } catch (e: Exception) {
            Logger.iLog(TAG, "Exception occurred while getting the count of rows of table $tableName", e)
        }

        return nrows
    }

     fun dropTable(tableName: String) {
        try {
            // Double quotes make the name an SQL identifier, and IF EXISTS makes dropping a
            // missing table a no-op.
            database!!.execSQL("DROP TABLE IF EXISTS \"$tableName\"")
        } catch (e: Exception) {
            Logger.iLog(TAG, "Exception occurred while dropping the table $tableName", e)
        }
    }

     fun createTable(tableName: String, tableSchema: String) {
        try {
            // The schema is appended as given; for example, ("events", "(id INTEGER PRIMARY KEY)")
            // runs "CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY)".
            database!!.execSQL("CREATE TABLE IF NOT EXISTS $tableName $tableSchema")
        } catch (e: Exception) {
            Logger.iLog(TAG, "Exception occurred while creating table $tableName", e)
        }
    }

     fun closeDatabase() {
        try {
            // Lease counter: the database is closed once every acquirer has released it.
            synchronized(lock) {
                openCounter--
                if (openCounter == 0) {
                    database!!.close()
                    instance = null
                }
            }
        } catch (e: Exception) {
            Logger.iLog(TAG, "Exception occurred while closing the database instance", e)
        }
    }
}
