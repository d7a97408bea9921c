/*
 * Keeps one SharedPreferences file per name behind a single cached KeyValueStore, reached only
 * through getInstance because the constructor is private. getInstance prefixes the caller's
 * fileKey and stores each instance in a concurrent map, so repeated calls with the same key share
 * one object. put and get choose the typed SharedPreferences call from the runtime type of the
 * value or default, and every write is committed with apply.
 */
package ai.bellalin.common.core.storage

import ai.bellalin.common.utils.Logger

import android.content.Context
import android.content.SharedPreferences

import androidx.annotation.VisibleForTesting
import java.util.concurrent.ConcurrentHashMap

class KeyValueStore  // Create a new sharedPreference file with key
private constructor(context: Context, fileKey: String) {
    private val mSharedPref: SharedPreferences = context.getSharedPreferences(fileKey, Context.MODE_PRIVATE)

    fun put(key: String, value: Any) {
        val writeSharedPref =
                mSharedPref.edit()
        // Only Boolean, Long, Int and String are stored; any other type is logged and the editor
        // is applied with no change.
        when (value) {
            is Boolean -> {
                writeSharedPref.putBoolean(key, value)
            }
            is Long -> {
                writeSharedPref.putLong(key, value)
            }
            is Int -> {
                writeSharedPref.putInt(key, value)
            }
            is String -> {
                writeSharedPref.putString(key, value)
            }
            else -> {
                Logger.iLog(TAG, "Key value store doesn't support this format")
            }
        }
        // Asynchronous
        writeSharedPref.apply()
    }

    fun get(key: String, defaultValue: Any): Any? {
        var value: Any? = defaultValue
        // The default's type picks the getter, so it must match the stored type: passing 5 reads
        // with getInt, which throws ClassCastException if the key was written as a Long.
        if (defaultValue is Boolean) {
            value = mSharedPref.getBoolean(key, defaultValue)
        } else if (defaultValue is Int) {
            value = mSharedPref.getInt(key, defaultValue)
        } else if (defaultValue is Long) {
            value = mSharedPref.getLong(key, defaultValue)
        } else if (defaultValue is String) {
            value = mSharedPref.getString(key, defaultValue)
        } else {
            Logger.iLog(TAG, "Key type is not supported by pref, returning default value")
        }
        return value
    }

    fun contains(key: String): Boolean {
        return mSharedPref.contains(key)
    }

    fun remove(key: String): Boolean {
        // Returns true only when the key was present; apply updates the in-memory copy at once and
        // writes to disk later.
        if (contains(key)) {
            mSharedPref.edit().remove(key).apply()
            return true
        }
        return false
    }

    fun clearAll() {
        mSharedPref.edit().clear().apply()
    }

    companion object {
        private val TAG = KeyValueStore::class.java.simpleName
        @VisibleForTesting
        var sKeyValueStoreMap = ConcurrentHashMap<String, KeyValueStore>()

        /* synchronized getInstance with one instance per keyname object   creating  */
        private val sKeyValueStoreLock = Any()
        private const val PREFIX_PREF_NAME = "ai.bellalin.KeyValueStore"
        /*
    Double-checked locking
    */
        fun getInstance(context: Context,fileKey: String): KeyValueStore {
            // For example, "settings" becomes "ai.bellalin.KeyValueStore.settings". The same fileKey
            // always returns the same cached store.
            val key = getFullyQualifiedName(fileKey)
            // Lock-free first check on the concurrent map; most calls return here once the store
            // exists.
            val keyValueStore = sKeyValueStoreMap[key]
            if (keyValueStore != null) {
                return keyValueStore
            }
            synchronized(sKeyValueStoreLock) {
                // Second check under the lock, so two threads racing on a new key still end up
                // sharing one instance.
                var keyValueStoreSecondCheck = sKeyValueStoreMap[key]
                if (keyValueStoreSecondCheck != null) {
                    return keyValueStoreSecondCheck
                }
                keyValueStoreSecondCheck =
                        KeyValueStore(
                                context,
                                key
                        ) // call private constructor to initialize the
                // object.
                sKeyValueStoreMap[key] = keyValueStoreSecondCheck
                return keyValueStoreSecondCheck
            }
        }

        fun getFullyQualifiedName(fileKey: String): String {
            return "$PREFIX_PREF_NAME.$fileKey"
        }
    }
}
