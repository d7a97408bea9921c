/*
 * Persists configs as JSON strings in a KeyValueStore keyed by ConfigType.value, and keeps
 * last-updated and last-attempted timestamps under suffixed keys. Writers call putConfig and
 * putAttemptedTimestamp. loadConfigs turns each stored string into a Config through the subclass's
 * parseConfig. isExpired decides from the last-attempted time whether a config is due again.
 */
package ai.bellalin.core

import ai.bellalin.common.configs.Config
import android.content.Context
import android.os.SystemClock
import androidx.annotation.VisibleForTesting
import org.json.JSONObject
import java.util.HashSet

internal abstract class BaseConfigStore(mContext: Context, mSharedPrefName: String) {

    /**
     * Appended to ConfigType.value to form the timestamp keys; for example, TYPE_ROOT gives
     * "root_last_attempted_ts".
     */
    val PREF_LAST_ATTEMPTED_SUFFIX = "_last_attempted_ts"
    val PREF_LAST_UPDATED_SUFFIX = "_last_updated_ts"

    var prefs: KeyValueStore = KeyValueStore.getInstance(mContext, mSharedPrefName)

    /** Saves a config value with the specific ConfigType **/
    fun putConfig(configType: ConfigType, config: String, lastUpdatedTs: Long? = null) {
        prefs.putValue(configType.value, config)
        if (lastUpdatedTs != null) {
            prefs.putValue(configType.value + PREF_LAST_UPDATED_SUFFIX, lastUpdatedTs)
        }
    }

    /**
     * isExpired compares this value with SystemClock.elapsedRealtime, so callers should pass a
     * time on that clock.
     */
    fun putAttemptedTimestamp(configType: ConfigType, timestamp: Long) {
        prefs.putValue(configType.value + PREF_LAST_ATTEMPTED_SUFFIX, timestamp)
    }

    /**
     * Loads the config objects for the specified configTypes
     * **/
    fun loadConfigs(configList: Array<ConfigType>): HashSet<Config> {
        val configSet = HashSet<Config>()
        for (config in configList) {

            val prefKey = config.value
            val configString = prefs.getValue(prefKey, "") as String

            // A missing key reads as the empty default and is skipped. A malformed string makes
            // JSONObject throw, and nothing here catches that.
            if (configString.isNotEmpty()) {
                val configJson = JSONObject(configString)
                val configObject = parseConfig(config, configJson)
                // Configs for which parseConfig returns null are dropped, and the set keeps only
                // one of any equal Configs.
                configObject?.also { configSet.add(it) }
            }
        }
        return configSet
    }

    abstract fun parseConfig(configType: ConfigType, configJson: JSONObject): Config?

    /** Checks if the config is present in the cache or not **/
    fun hasConfig(configType: ConfigType): Boolean {
        val prefKey = configType.value
        return prefs.contains(prefKey)
    }

    /** Checks if the config has expired for the given ConfigType **/
    fun isExpired(configType: ConfigType, expiryTimeInMillis: Long): Boolean {
        var lastAttemptedTs = getLastAttemptedTs(configType)

        // Reset values when the stored timestamp lies ahead of the current clock
        if (lastAttemptedTs > SystemClock.elapsedRealtime()) {
            // elapsedRealtime restarts at boot, so a value saved before a reboot can exceed it.
            // Zeroing the value makes the config count as expired once uptime passes the expiry.
            putAttemptedTimestamp(configType, 0)
            lastAttemptedTs = 0
        }

        val timePassed = SystemClock.elapsedRealtime() - lastAttemptedTs
        // The test is strictly greater: with an expiry of 60000, a last attempt at 100000 and now
        // at 130000, 30000 has passed, so the result is false.
        return timePassed > expiryTimeInMillis
    }

    fun getLastUpdatedTs(configType: ConfigType): Long {
        // Returns 0 when no timestamp has been stored.
        return prefs.getValue(configType.value + PREF_LAST_UPDATED_SUFFIX, 0L) as Long
    }

    fun getLastAttemptedTs(configType: ConfigType): Long {
        return prefs.getValue(configType.value + PREF_LAST_ATTEMPTED_SUFFIX, 0L) as Long
    }

    @VisibleForTesting
    fun clearAll() {
        prefs.clear()
    }
}
