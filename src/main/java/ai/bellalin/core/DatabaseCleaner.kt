package ai.bellalin.core

import ai.bellalin.common.utils.Logger
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import androidx.annotation.VisibleForTesting
import java.io.File

/**
 * Manages cleanup of SDK SharedPreferences, databases and directories.
 *
 * SDK databases are those whose names match [DATABASE_NAME_PATTERN],
 * i.e. {@code ai.bellalin_<a>.<b>.<c>.db} or {@code ai.wrap_<a>.<b>.<c>.db}.
 *
 * @see KeyValueStore for SharedPreferences management
 */
object DatabaseCleaner {

    private val TAG = DatabaseCleaner::class.java.simpleName
    /**
     * The digits-and-dot group must repeat exactly three times, and String.matches needs a full
     * match. So "ai.bellalin_1.2.3.db" matches, while "ai.bellalin_1.2.db" and
     * "ai.wrap_1.2.3.db-journal" do not.
     */
    const val DATABASE_NAME_PATTERN = "ai\\.(wrap|bellalin)_([0-9]+\\.){3}db"

    /**
     * Deletes the given SharedPreferences files by name, then deletes all SDK databases
     * and reports whether any of them could not be removed.
     *
     * On API 24+ uses context.deleteSharedPreferences(); on older API levels deletes the
     * backing file from disk directly.
     *
     * @param context     the application [Context]
     * @param prefsList   list of SharedPreferences names (without the ".xml" extension) to delete
     * @return `true` if one or more SDK database files could not be removed; `false` if all were deleted
     */
    @SuppressLint("SdCardPath")
    fun clearPrefsAndCheckLeftovers(context: Context, prefsList: List<String>): Boolean {
        // Step 1: Clear all SharedPreferences by name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (preference in prefsList) {
                // deleteSharedPreferences takes the name without ".xml".
                context.deleteSharedPreferences(KeyValueStore.buildPrefsName(preference))
                Logger.iLog(TAG, "Cleared $preference")
            }
        } else {
            for (preference in prefsList) {
                // Before API 24 the file is removed by path under the default data directory.
                // Failures in this step are not reported; only leftover databases affect the
                // return value.
                val prefsDir = File("/data/data/${context.packageName}/shared_prefs")
                val prefsFile = File(prefsDir, "$preference.xml")
                if (prefsFile.exists()) {
                    prefsFile.delete()
                }
            }
        }

        // Step 2: Delete SDK databases and collect those that remain
        val leftoverDatabases = findOrphanedDatabases(context)
        // True means at least one matching database could not be deleted.
        return !leftoverDatabases.isEmpty()
    }

    /**
     * Deletes all Bellalin SDK database files whose names match [DATABASE_NAME_PATTERN].
     *
     * Iterates the application's database list via [Context.databaseList],
     * filters for names matching the "ai.wrap_" or "ai.bellalin_" version pattern, and
     * deletes each matching file.
     *
     * @param context the application [Context]
     * @return a list of database file names that were matched but not deleted; empty on full success
     */
    @VisibleForTesting
    fun findOrphanedDatabases(context: Context): List<String> {
        val orphanedList = ArrayList<String>()
        // databaseList can come back empty. In that case there is nothing to delete, and the empty
        // list is read as "no leftovers".
        val metajoberDatabases = context.databaseList()
        if (metajoberDatabases.isNullOrEmpty()) {
            return orphanedList
        }
        for (database in metajoberDatabases) {
            // Only names matching the pattern are touched, so other databases in the app survive.
            if (database.matches(Regex(DATABASE_NAME_PATTERN))) {
                if (!deleteDatabaseIfPresent(context, database)) {
                    orphanedList.add(database)
                }
            }
        }
        return orphanedList
    }

    /**
     * Returns a list of all Bellalin SDK database files
     * whose names match [DATABASE_NAME_PATTERN], without deleting anything.
     *
     * @param context the application [Context]
     * @return list of matching database file names; never `null`
     */
    @VisibleForTesting
    fun listSdkDatabases(context: Context): List<String> {
        val chosenDatabases = ArrayList<String>()
        val metajoberDatabases = context.databaseList()
        if (metajoberDatabases.isNullOrEmpty()) {
            return chosenDatabases
        }
        for (database in metajoberDatabases) {
            if (database.matches(Regex(DATABASE_NAME_PATTERN))) {
                chosenDatabases.add(database)
            }
        }
        return chosenDatabases
    }

    /**
     * Recursively deletes [path] and all of its descendants from the file system.
     *
     * Leaf files are deleted directly; directories are traversed first and then themselves deleted.
     * Does nothing if [path] does not exist. Errors are logged but not rethrown.
     *
     * @param path the file or directory to delete
     */
    fun deleteDirectory(path: File) {
        try {
            // Children go first because File.delete fails on a non-empty directory. listFiles
            // returns null for a plain file or on I/O error, and then only the path itself is
            // deleted.
            if (path.exists()) {
                val files = path.listFiles()
                if (files != null) {
                    for (file in files) {
                        if (file.isDirectory) {
                            deleteDirectory(file)
                        } else {
                            file.delete()
                        }
                    }
                }
                path.delete()
            }
        } catch (e: Exception) {
            Logger.iLog(TAG, "SDK encountered unexpected error in deleting directory", e)
        }
    }

    /**
     * Deletes a single named database if it currently exists on disk.
     *
     * Returns `true` immediately if the database file does not exist (nothing to delete).
     * Uses [Context.deleteDatabase] to remove the file.
     *
     * @param context the application [Context]
     * @param dbName  the database file name as returned by [Context.databaseList]
     * @return `true` if the file was deleted or did not exist; `false` if deletion was attempted but failed
     */
    fun deleteDatabaseIfPresent(context: Context, dbName: String): Boolean {
        val dbFilePath: File? = context.getDatabasePath(dbName)
        // A missing file counts as success, so a database that disappears between listing and
        // deleting is not reported as a leftover.
        if (dbFilePath == null || !dbFilePath.exists()) {
            return true // Database doesn't exist, nothing to delete
        }
        // deleteDatabase also removes the database's journal and WAL side files.
        return context.deleteDatabase(dbName)
    }

}
