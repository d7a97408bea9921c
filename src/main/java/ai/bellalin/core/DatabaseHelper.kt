/*
 * Opens the SQLite file "<dbName>.db" at schema version 1. onCreate and onUpgrade do nothing, so
 * tables must be made with SQL such as DbManager.createTable.
 */
package ai.bellalin.core

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class DatabaseHelper (dbName: String, context: Context?) :
    SQLiteOpenHelper(context, "$dbName.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase?) {
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

}
