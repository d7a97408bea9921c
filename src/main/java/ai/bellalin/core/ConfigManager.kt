/*
 * Keeps the root and signals configs in memory on top of a persisted store. start first loads the
 * stored configs, then fetches from the config server only the types that are missing or expired,
 * and reports whether every requested type ended up valid. fetch sends one request that lists each
 * type with its last-updated time, and the server answers per type. Only entries with status 200
 * are parsed, validated, persisted and held. The two getters fall back to fresh defaults, so they
 * never return null.
 */
package ai.bellalin.core

import ai.bellalin.common.configs.Config
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.configs.SignalsConfig
import ai.bellalin.common.core.networks.NetworkRequest
import ai.bellalin.common.utils.Logger
import android.content.Context
import android.os.SystemClock
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the root and signals configs: loads the stored ones and fetches those missing or expired
 * from the config server, in the protocol of the older AbstractConfigManager.
 */
internal class ConfigManager(context: Context) : BaseConfigStore(context, CONFIG_STORE) {

    private val configs = HashMap<ConfigType, Config>()

    val rootConfig: RootConfig
        get() = configs[ConfigType.TYPE_ROOT] as? RootConfig ?: RootConfig(ConfigResolver.defaultConfigUrl)

    val signalsConfig: SignalsConfig
        get() = configs[ConfigType.TYPE_SIGNALS] as? SignalsConfig ?: SignalsConfig()

    override fun parseConfig(configType: ConfigType, configJson: JSONObject): Config? = when (configType) {
        ConfigType.TYPE_ROOT -> RootConfig.createConverter().fromJson(configJson, RootConfig::class.java)
        ConfigType.TYPE_SIGNALS -> SignalsConfig.createConverter().fromJson(configJson, SignalsConfig::class.java)
        else -> null
    }

    /**
     * @return true when every type is cached and valid, or has just been fetched
     */
    suspend fun start(types: Array<ConfigType>): Boolean {
        // Stored configs go in first, so a type stored and not yet expired skips the network.
        loadConfigs(types).forEach { configs[it.mType] = it }
        val missingOrExpired = types.filter { type ->
            configs[type]?.let { isExpired(type, it.expiry) } ?: true
        }
        if (missingOrExpired.isNotEmpty()) fetch(missingOrExpired)
        // Checked after the fetch: a type the server answered with 304 still passes when its
        // stored config is valid, even if that config was expired.
        return types.all { configs[it]?.isValid() == true }
    }

    fun stop() {
        // Only the in-memory map is cleared; after this the getters return defaults.
        configs.clear()
    }

    private suspend fun fetch(types: List<ConfigType>) {
        // Read once, so the URL and retry settings come from the root config held now, or from the
        // default built on ConfigResolver.defaultConfigUrl when none is held.
        val root = rootConfig
        // When resolveConfigUrl yields null, nothing is sent and start reports on the loaded
        // configs alone.
        val url = ConfigResolver.resolveConfigUrl(RootConfig.getMockUrl() ?: root.url) ?: return
        val requested = JSONArray()
        types.forEach {
            // The attempt time uses elapsedRealtime, a clock counted from boot, while putConfig
            // below stores wall-clock currentTimeMillis.
            putAttemptedTimestamp(it, SystemClock.elapsedRealtime())
            requested.put(JSONObject().put("type", it.value).put("lastUpdatedTs", getLastUpdatedTs(it)))
        }
        val payload = JSONObject()
            .put("appId", SdkGlobals.helper.getAppId())
            .put("version", BuildConfig.VERSION_NAME)
            .put("configs", requested)
        val request = NetworkRequest(
            NetworkRequest.RequestType.POST,
            url,
            mReqParamsJson = payload,
            mRetryCount = root.retry?.count ?: 0,
            mRetryInterval = (root.retry?.interval ?: 0).toLong()
        )
        val response = BellalinNetworkRequest(request).executeWithRetry()
        // An error response, a body that is not a JSON object, or a body without a configs array
        // all end the fetch; the only change left behind is the attempt timestamps.
        val entries = if (response.isError) null else ResponseParser.toJson(response.response)?.optJSONArray("configs")
        if (entries == null) {
            Logger.iLog(TAG, "Config fetch failed")
            return
        }
        for (i in 0 until entries.length()) {
            val entry = entries.optJSONObject(i) ?: continue
            // Entries for types not requested in this call are skipped, as are entries that are
            // not objects.
            val type = types.firstOrNull { it.value == entry.optString("type") } ?: continue
            // 304: the cached config is still current.
            if (entry.optInt("status") != HttpURLConnection.HTTP_OK) continue
            val config = entry.optJSONObject("content")?.let { parseConfig(type, it) }
            if (config != null && config.isValid()) {
                // The parsed config is stored as re-serialized JSON, not the raw content, stamped
                // with the current time.
                putConfig(type, config.toJson().toString(), System.currentTimeMillis())
                configs[type] = config
            } else {
                Logger.iLog(TAG, "Config is not valid ${type.value}")
            }
        }
    }

    companion object {
        private val TAG = ConfigManager::class.java.simpleName
        const val CONFIG_STORE = "config_store"
    }
}
