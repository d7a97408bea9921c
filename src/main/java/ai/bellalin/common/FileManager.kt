package ai.bellalin.common

import ai.bellalin.common.core.storage.KeyValueStore
import ai.bellalin.common.utils.Logger
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import androidx.annotation.VisibleForTesting
import java.io.File

/**
 * Helpers that remove stored preference files, database files and directories.
 */
object FileManager {

    private val TAG = FileManager::class.java.simpleName

    // Regex pattern for DB file names
    private const val DB_NAME_FORMAT = "ai\\.(wrap|bellalin)_([0-9]+\\.){3}db"

    // Deletes the matching .db files and returns the names of those that could not be deleted
    @VisibleForTesting
    fun cleanUnwantedDbFiles(context: Context): List<String> {
        val list = ArrayList<String>()
        val databaseList = context.databaseList()

        // A null or empty database list gives an empty result.
        if (databaseList?.isNotEmpty() == true) {
            for (dbName in databaseList) {
                // matches() requires the whole name to fit the pattern, not just part of it.
                if (dbName.matches(DB_NAME_FORMAT.toRegex())) {
                    if (!deleteDatabase(context, dbName)) {
                        list.add(dbName)
                    }
                }
            }
        }
        return list
    }

    @VisibleForTesting
    fun getExistingDB(context: Context): List<String> {
        val list = ArrayList<String>()
        val databaseList = context.databaseList()

        if (databaseList?.isNotEmpty() == true) {
            list.addAll(databaseList.filter { it.matches(DB_NAME_FORMAT.toRegex()) })
        }
        return list
    }

    /**
     * Cleans the given shared preferences and the matching database files
     * @param context : Application Context
     * @param prefsList : List of shared prefs to clean
     */
    @SuppressLint("SdCardPath")
    fun clearPrefsAndDB(context: Context, prefsList: ArrayList<String>): Boolean {
        // To clean shared Prefs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (prefName in prefsList) {
                context.deleteSharedPreferences(KeyValueStore.getFullyQualifiedName(prefName))
                Logger.iLog(TAG, "Cleared $prefName")
            }
        } else {
            // for older android versions, delete manually
            for (prefName in prefsList) {
                val file = File("/data/data/" + context.packageName + "/shared_prefs/" + prefName + ".xml")
                if (file.exists()) {
                    file.delete()
                }
            }
        }
        // True means at least one matching database could not be deleted, not that cleaning
        // succeeded.
        return cleanUnwantedDbFiles(context).isNotEmpty()
    }

    // Method to delete the database file
    private fun deleteDatabase(context: Context, dbName: String): Boolean {
        val dbFile = context.getDatabasePath(dbName)
        // A file that is already absent counts as deleted, so it never ends up in the failure
        // list.
        return if (dbFile != null && dbFile.exists()) {
            context.deleteDatabase(dbName)
        } else {
            true
        }
    }
    /**
     * Deletes children depth-first before the directory itself, because a non-empty directory
     * cannot be removed. Any exception ends the walk without being reported.
     */
    fun deleteDirectory(path: File) {
        try {
            if (path.exists()) {
                // listFiles() returns null for a non-directory or on an I/O error; the path itself
                // is still deleted.
                val children = path.listFiles()
                if (children != null) {
                    for (child in children) {
                        if (child.isDirectory) {
                            deleteDirectory(child)
                        } else {
                            child.delete()
                        }
                    }
                }
                path.delete()
            }
        } catch (e: Exception) {
        }
    }
}
