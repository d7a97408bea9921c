/*
 * Wraps one KeyValueStore for a given prefs key and gives typed reads with defaults. Writes made
 * through putWithTimestamp also store the current time in milliseconds.
 */
package ai.bellalin.core

import android.content.Context

internal class SharedPrefs(
    context: Context,
    prefsKey: String
) {

    private val prefs = KeyValueStore.getInstance(context, prefsKey)

    fun put(key: String, value: Any) {
        prefs.putValue(key, value)
    }

    fun putWithTimestamp(key: String, value: Any) {
        put(key, value)
        put(PrefKeys.LAST_TS_KEY, System.currentTimeMillis())
    }

    fun getLastTimestamp(): Long {
        return prefs.getValue(PrefKeys.LAST_TS_KEY, 0L) as Long
    }

    fun getString(
        key: String
    ): String {
        return prefs.getValue(key, "") as String
    }

    fun getBoolean(
        key: String
    ): Boolean? {
        // Checking contains first lets callers tell an absent key (null) from a stored false.
        if (prefs.contains(key)) {
            return prefs.getValue(key, true) as Boolean
        }
        return null
    }

    fun getFlag(key: String): Boolean {
        return prefs.remove(key)
    }

    fun contains(key: String): Boolean {
        return prefs.contains(key)
    }

    fun clear() {
        prefs.clear()
    }
}
