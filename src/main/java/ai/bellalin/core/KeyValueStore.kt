/*
 * Wraps one private SharedPreferences file per key and hands out a single shared instance per file
 * name. getInstance first looks for a per-key marker file in the no-backup directory. When the
 * marker is missing, it creates it and clears the store. Values are limited to Boolean, Long, Int
 * and String. Other types are logged and dropped on write, or answered with the default on read.
 */
package ai.bellalin.core

import ai.bellalin.common.core.utils.NetworkUtils
import ai.bellalin.common.utils.Logger
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.annotation.VisibleForTesting
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.util.concurrent.ConcurrentHashMap

internal class KeyValueStore(context: Context, fileKey: String) {
  private val prefs: SharedPreferences = context.getSharedPreferences(fileKey, Context.MODE_PRIVATE)

  fun putValue(key: String, value: Any) {
    val editor = prefs.edit()
    // The runtime type of value picks the typed setter. For an unsupported type, apply still runs
    // with an empty edit.
    when (value) {
      is Boolean -> editor.putBoolean(key, value)
      is Long -> editor.putLong(key, value)
      is Int -> editor.putInt(key, value)
      is String -> editor.putString(key, value)
      else -> Logger.iLog(TAG, "Key value store doesn't support this format")
    }
    editor.apply()
  }

  /**
   * The type of defaultValue picks the getter, so getValue("n", 0) reads an Int. If the stored
   * type differs, SharedPreferences throws ClassCastException.
   */
  fun getValue(key: String, defaultValue: Any): Any? {
    return when (defaultValue) {
      is Boolean -> prefs.getBoolean(key, defaultValue)
      is Int -> prefs.getInt(key, defaultValue)
      is Long -> prefs.getLong(key, defaultValue)
      is String -> prefs.getString(key, defaultValue)
      else -> {
        Logger.iLog(TAG, "Key type is not supported by pref, returning default value")
        return defaultValue
      }
    }
  }

  operator fun contains(key: String): Boolean {
    return prefs.contains(key)
  }

  /**
   * Returns true only when the key existed. The removal, like every write here, is applied
   * asynchronously.
   */
  fun remove(key: String): Boolean {
    if (contains(key)) {
      prefs.edit().remove(key).apply()
      return true
    }
    return false
  }

  fun clear() {
    prefs.edit().clear().apply()
  }

  companion object {
    private val TAG = KeyValueStore::class.java.simpleName

    @VisibleForTesting
    var instances = ConcurrentHashMap<String, KeyValueStore>()
    private val lock = Any()
    private const val storePrefix: String = "ai.bellalin.KeyValueStore"

    fun getInstance(context: Context, fileKey: String): KeyValueStore {
      // Clear store in case of cold start
      val coldStart = ensureColdStartFile(context, fileKey)

      val prefsName = buildPrefsName(fileKey)
      // Double-checked lookup: the first read needs no lock. The second read, under the lock,
      // stops two threads from creating separate stores for one name.
      val instance = with(instances) {
        getOrElse(prefsName) {
          synchronized(lock) {
            getOrElse(prefsName) {
              KeyValueStore(context, prefsName).also { put(prefsName, it) }
            }
          }
        }
      }
      // Clearing comes after the lookup, so an already cached instance is emptied on a cold start
      // too.
      if (coldStart) {
        instance.clear()
      }
      return instance
    }

    fun buildPrefsName(fileKey: String): String {
      // For example, "ads" becomes "ai.bellalin.KeyValueStore.ads".
      return "$storePrefix.$fileKey"
    }

    // A missing marker file counts as a cold start, even when creating it fails
    private fun ensureColdStartFile(context: Context, fileKey: String): Boolean {
      // Below API 24 this always returns false, so getInstance never clears stores there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        SdkGlobals.helper.getNoBackupFile(context).mkdir()
        val coldStartFile =
          File(SdkGlobals.helper.getNoBackupFile(context), "${fileKey}_coldStart")
        var os: FileOutputStream? = null
        var oos: ObjectOutputStream? = null
        // Only whether the marker exists matters. Its content, a single boolean, is never read
        // back.
        if (!coldStartFile.exists()) {
          try {
            coldStartFile.createNewFile()
            os = FileOutputStream(coldStartFile)
            oos = ObjectOutputStream(os)
            oos.writeBoolean(false)
          } catch (e: IOException) {
            Logger.iLog(TAG, "Exception in creating the file", e)
          } finally {
            NetworkUtils.closeSilently(os)
            NetworkUtils.closeSilently(oos)
          }
          return true
        }
      }
      return false
    }
  }
}
