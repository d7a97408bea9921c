package ai.bellalin.common.core.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The file is dbName plus ".db". The version is fixed at 1, so onUpgrade never runs for files made
 * here.
 */
class DbHelper(dbName: String, context: Context?) :
    SQLiteOpenHelper(context, "$dbName.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase?) {
        /* Tables are created on demand through DbStore.createTableIfNotExists */
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        /* No schema migrations */
    }
}
