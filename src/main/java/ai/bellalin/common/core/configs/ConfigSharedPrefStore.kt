/*
 * Stores config JSON strings in a KeyValueStore keyed by ConfigTypes.value, plus a second key per
 * type holding when it was last written. getAllConfigs reads each requested type and hands its
 * JSON to the subclass's configJsonToObj. hasExpired compares the saved timestamp with a lifetime
 * supplied by the caller.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.common.core.storage.KeyValueStore
import android.content.Context
import androidx.annotation.VisibleForTesting
import org.json.JSONObject

abstract class ConfigSharedPrefStore(mContext: Context, mSharedPrefName: String) {

    var mKeyValueStore: KeyValueStore = KeyValueStore.getInstance(mContext, mSharedPrefName)
    /**
     * Suffix to store the last update timestamp of the config
     * e.g. config name would be "crash_last_ts" to store the timestamp of crash config
     */
    val suffixLastTs = "_last_ts"

    /**
     * Writing a config also stamps it with the current time, so hasExpired measures age from this
     * write.
     */
    fun putConfig(configType: ConfigTypes, config: String) {
        mKeyValueStore.put(configType.value, config)
        mKeyValueStore.put(configType.value + suffixLastTs, System.currentTimeMillis())
    }

    fun updateTimestamp(configType: ConfigTypes, timestamp: Long) {
        mKeyValueStore.put(configType.value + suffixLastTs, timestamp)
    }

    fun getAllConfigs(configList: Array<ConfigTypes>) : HashSet<Config> {
        val configs = hashSetOf<Config>()
        for (config in configList) {
            // Missing or empty entries are skipped; a stored string that is not valid JSON makes
            // JSONObject throw out of this method.
            val configString = mKeyValueStore.get(config.value, "") as String
            if (configString.isNotEmpty()) {
                val configJson = JSONObject(configString)
                // Configs that the subclass cannot convert come back null and are dropped; a
                // HashSet keeps only one entry per type because Config equality compares types.
                configJsonToObj(config, configJson)?.let { configs.add(it) }
            }
        }
        return configs
    }

    abstract fun configJsonToObj(configType: ConfigTypes, configJson: JSONObject): Config?

    fun hasConfig(configType: ConfigTypes): Boolean {
        return mKeyValueStore.contains(configType.value)
    }

    /**
     * Example: a config stored at 1000 with a lifetime of 500 is expired once the current time
     * passes 1500; a type never stored reads as 0.
     */
    fun hasExpired(configType: ConfigTypes, expiryTimeInMillis: Long): Boolean {
        return getLastUpdatedTimeStamp(configType) + expiryTimeInMillis < System.currentTimeMillis()
    }

    fun getLastUpdatedTimeStamp(configType: ConfigTypes): Long {
        return mKeyValueStore.get(configType.value + suffixLastTs, 0L) as Long
    }

    @VisibleForTesting
    fun removeConfigsFromPref() {
        mKeyValueStore.clearAll()
    }
}
