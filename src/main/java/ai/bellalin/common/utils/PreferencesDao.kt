/*
 * Wraps the KeyValueStore file chosen by fileKey at construction and offers typed reads and
 * writes. updateKeyAndTimeStamp also stamps the shared last_ts key, and getLastTimeStamp reads
 * that key back, giving 0 when it was never written.
 */
package ai.bellalin.common.utils

import ai.bellalin.common.core.storage.KeyValueStore
import android.content.Context

private const val PREF_KEY_LAST_TS = "last_ts"

class PreferencesDao(context: Context, fileKey: String) {

    private var mKeyValueStoreInstance: KeyValueStore

    init {
        mKeyValueStoreInstance = KeyValueStore.getInstance(context, fileKey)
    }

    fun updateKey(key: String, value: Any) {
        mKeyValueStoreInstance.put(key, value)
    }

    fun updateKeyAndTimeStamp(key: String, value: Any) {
        updateKey(key, value)
        updateKey(PREF_KEY_LAST_TS, System.currentTimeMillis())
    }

    fun getLastTimeStamp(): Long {
        return mKeyValueStoreInstance.get(PREF_KEY_LAST_TS, 0L) as Long
    }

    fun getKeyAsString(key: String): String {
        return mKeyValueStoreInstance.get(key, "") as String
    }

    /**
     * Returning null separates a missing key from a stored false; the true default only matters if
     * get misses a key that contains reported.
     */
    fun getKeyAsBoolean(key: String): Boolean? {
        return if (mKeyValueStoreInstance.contains(key)) {
            mKeyValueStoreInstance.get(key, true) as Boolean
        } else null
    }

    fun removeKey(key: String): Boolean {
        return mKeyValueStoreInstance.remove(key)
    }

    fun hasKey(key: String): Boolean {
        return mKeyValueStoreInstance.contains(key)
    }

    fun clearAll() {
        mKeyValueStoreInstance.clearAll()
    }
}
