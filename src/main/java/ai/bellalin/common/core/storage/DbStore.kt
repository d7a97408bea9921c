package ai.bellalin.common.core.storage

import ai.bellalin.common.core.utils.SdkUtils
import ai.bellalin.common.utils.Logger

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import androidx.annotation.VisibleForTesting

/*A connection obtained through getInstance() needs to be closed.
sOpenCounter this variable will help to keep track of number of connection and close
connection with the last done close*/
abstract class DbStore {
    private val TAG = DbStore::class.java.name

    private var sSQLiteDatabase: SQLiteDatabase? = null
    abstract fun getDBName(): String
    abstract fun createInstance(): DbStore

    /**
     * This runs on every construction, including createInstance(). If opening fails,
     * sSQLiteDatabase stays null and every operation below throws inside its try, returning -1,
     * -1L or an empty list.
     */
    init {
        try {
            val dbHelper = DbHelper(getDBName(), SdkUtils.sApplicationContext)
            sSQLiteDatabase = dbHelper.writableDatabase
        } catch (e: Exception) {
            Logger.eLog(TAG, "Db initialization failed")
        }
    }

    companion object {
        // One instance and one counter for every caller, whichever store it called through
        @Volatile private var sDbStoreInstance: DbStore? = null
        private val sOpenCounterLock = Object()
        @VisibleForTesting
        var sOpenCounter = 0
    }

    fun getInstance(): DbStore {
        // This counts every call, the first one included, so each getInstance() must be paired
        // with exactly one close().
        synchronized(sOpenCounterLock) { sOpenCounter++ }
        var instance = sDbStoreInstance
        if (instance == null) {
            // The second read under the lock makes sure only one instance is created. The
            // @Volatile field lets other threads see it once it is assigned.
            synchronized(sOpenCounterLock) {
                instance = sDbStoreInstance
                if (instance == null) {
                    instance = createInstance()
                    sDbStoreInstance = instance
                }
            }
        }
        return instance!!
    }

    /* This will insert the data to the table and return the primary key */
    fun insert(tableName: String, contentValues: ContentValues): Long {
        return try {
            // With CONFLICT_IGNORE, a row that breaks a constraint is skipped and -1 is returned,
            // the same value as the exception path.
            sSQLiteDatabase!!.insertWithOnConflict(
                    tableName,
                    null,
                    contentValues,
                    SQLiteDatabase.CONFLICT_IGNORE
            )
        } catch (e: Exception) {
            Logger.eLog(TAG, "Exception occurred while inserting into DB table $tableName")
            -1L
        }
    }

    /* Returns the number of rows affected if a whereClause is passed in, 0
       otherwise. To remove all rows and get a count pass "1" as the
    whereClause. */
    fun delete(tableName: String, whereClause: String, whereArgs: Array<String>): Int {
        return try {
            // whereClause cannot be null here, so pass "1" to delete every row and still get a
            // count. Failure gives -1, not 0.
            sSQLiteDatabase!!.delete(tableName, whereClause, whereArgs)
        } catch (e: Exception) {
            Logger.eLog(TAG, "Exception occurred while deleting from DB for table $tableName")
            -1
        }
    }
    /* Return the number of rows affected */
    fun update(
            tableName: String,
            contentValues: ContentValues,
            whereClause: String,
            whereArgs: Array<String>
    ): Int {
        return try {
            // With CONFLICT_IGNORE, an update that breaks a constraint is skipped rather than
            // thrown.
            sSQLiteDatabase!!.updateWithOnConflict(
                    tableName,
                    contentValues,
                    whereClause,
                    whereArgs,
                    SQLiteDatabase.CONFLICT_IGNORE
            )
        } catch (e: Exception) {
            Logger.eLog(TAG, "Exception occurred while updating the DB")
            -1
        }
    }

    /* Get Rows from table */
    fun getRows(
            tableName: String,
            columns: Array<String>?,
            selection: String?,
            selectionArgs: Array<String>?,
            groupBy: String?,
            having: String?,
            orderBy: String?,
            limit: String?
    ): List<ContentValues> {
        val rows = ArrayList<ContentValues>()
        var cursor: Cursor? = null
        try {
            cursor =
                    sSQLiteDatabase!!.query(
                            tableName,
                            columns,
                            selection,
                            selectionArgs,
                            groupBy,
                            having,
                            orderBy,
                            limit
                    )
            // An empty result makes moveToFirst() false, and the empty list is returned. If an
            // exception happens partway, the rows read so far are still returned.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val row = ContentValues()
                    DatabaseUtils.cursorRowToContentValues(cursor, row)
                    rows.add(row)
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            Logger.eLog(
                    TAG,
                    "Exception occurred while querying the DB for table $tableName"
            )
        } finally {
            // The cursor is closed on every path, including after an exception.
            cursor?.close()
        }
        return rows
    }

    /* Please provide where clause if needed to get the count of number rows matching the criteria on that table. For total count, send the where clause as null */
    fun getCount(
            tableName: String,
            whereClause: String? = null,
            whereArgs: Array<String>? = null
    ): Long {
        return try {
            // A null whereClause counts all rows. -1L marks failure, so it stays distinct from an
            // empty table's 0.
            DatabaseUtils.queryNumEntries(sSQLiteDatabase!!, tableName, whereClause, whereArgs)
        } catch (e: Exception) {
            Logger.eLog(TAG, "Exception occurred while getting the count of rows of table $tableName")
            -1L
        }
    }

    /* To delete the entire table */
    fun dropTable(tableName: String) {
        try {
            // The name is double-quoted so SQLite reads it as an identifier.
            sSQLiteDatabase!!.execSQL("DROP TABLE IF EXISTS \"" + tableName + '"')
        } catch (exception: Exception) {
            Logger.eLog(TAG, "Exception occurred while dropping the table $tableName")
        }
    }

    /* To create table if not exist*/
    fun createTableIfNotExists(tableName: String, tableSchema: String) {
        try {
            // Both parts are joined as they are, so tableSchema must carry its own parentheses,
            // e.g. "(id INTEGER PRIMARY KEY, v TEXT)".
            sSQLiteDatabase!!.execSQL("CREATE TABLE IF NOT EXISTS $tableName $tableSchema")
        } catch (exception: Exception) {
            Logger.eLog(TAG, "Exception occurred while creating table $tableName")
        }
    }

    /* To close db, *Please close all the opened connection before closing last
       As every close function getInstance() as open one and after 0 count it will remove instance
    * */
    fun close() {
        try {
            synchronized(sOpenCounterLock) {
                // Only the last close() closes the database. Example: three getInstance() calls
                // and two close() calls leave the counter at 1 and the database open. After it
                // reaches 0, the next getInstance() builds a new instance, whose init opens a
                // fresh connection.
                if (--sOpenCounter == 0) {
                    sSQLiteDatabase!!.close()
                    sDbStoreInstance = null
                }
            }
        } catch (e: Exception) {
            Logger.eLog(TAG, "Exception occurred while closing the DB")
        }
    }
}
