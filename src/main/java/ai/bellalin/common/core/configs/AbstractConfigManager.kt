/*
 * Keeps typed configs cached in memory and saved in a shared-preferences store, and refreshes them
 * from the URL given by the root config. start() must run first: it opens the store, loads saved
 * configs into the cache, then requests either every type (when nothing is saved) or only the
 * expired ones. Only one fetch runs at a time, on an IO coroutine, and the reply is filtered to
 * the requested types: a 200 replaces the cached and stored copy, and a 304 only refreshes the
 * stored timestamp. Cache changes run on the main dispatcher, and subclasses supply the store, the
 * parsing and the default instances.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.common.core.networks.NetworkConnection
import ai.bellalin.common.core.networks.NetworkRequest
import ai.bellalin.common.core.utils.NetworkUtils
import ai.bellalin.common.core.utils.SdkUtils
import ai.bellalin.common.utils.Logger

import android.content.Context

import androidx.annotation.VisibleForTesting

import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class AbstractConfigManager {
    @VisibleForTesting
    val mIsStarted = AtomicBoolean(false)

    companion object {
        private val TAG = AbstractConfigManager::class.java.simpleName

        @VisibleForTesting
        const val CONFIG_SHARED_PREF = "config_store"
        private const val MILLI_SECS = 1000L
    }

    /**
     * Lookups match a fresh instance from getConfigInstance against cached entries by Config
     * equality, so there is at most one cached entry per equal config.
     */
    @VisibleForTesting var mCachedConfigs = hashSetOf<Config>()

    /**
     * Assigned only in start(), so checkIfConfigExpired, constructRequestPayload and
     * validateAndStoreResponse throw UninitializedPropertyAccessException if they run before it.
     */
    private lateinit var mConfigStore: ConfigSharedPrefStore
    abstract fun getConfigPrefStore(context: Context, prefName: String): ConfigSharedPrefStore
    abstract val SDKVersion: String
    abstract val version: String
    abstract val configArray: Array<ConfigTypes>

    private fun getExpiryForType(configType: ConfigTypes): Long {
        return getConfig(configType).expiry
    }

    /**
     * The scope has its own Job, so a fetch outlives the suspending call that launched it; stop()
     * cancels only configNWJob, not the scope.
     */
    private val scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.IO)
    private var configNWJob: Job? = null

    /**
     * Holds the types of the latest launched request; checkRequiredConfigOtherwiseRequest reads it
     * so a type already being fetched is not requested again.
     */
    private val configsInRequest = arrayListOf<ConfigTypes>()

    /**
     * Missing retry settings in the root config give a count and interval of 0, and a missing URL
     * becomes an empty string.
     */
    private fun fetchConfigsFromServer(arrayOfConfigTypes: MutableList<ConfigTypes>) {
        val rootConfig = getConfig(ConfigTypes.TYPE_ROOT) as RootConfig
        val payload = constructRequestPayload(arrayOfConfigTypes)
        val requestType = NetworkRequest.RequestType.POST
        val url = rootConfig.url.orEmpty()
        val interval = rootConfig.retry?.interval ?: 0
        val count = rootConfig.retry?.count ?: 0

        val request = NetworkRequest(
            requestType,
            url,
            null,
            payload,
            mHeaders = createRequestHeaders(),
            mRetryCount = count,
            mRetryInterval = interval.toLong()
        )

        // If a fetch is still running, the types passed here are not queued; they are simply not
        // fetched by this call.
        if (configNWJob?.isActive == true) {
            Logger.iLog(TAG,"Config fetch is already in progress.")
            return
        }

        configsInRequest.clear()
        configsInRequest.addAll(arrayOfConfigTypes)
        configNWJob = scope.launch {
            val response = NetworkConnection(request).connect()
            if (response.isError) {
                Logger.iLog(TAG,"Network issues in fetching the configs.")
            } else {
                    try {
                        // If stop() cancelled the job during the network call, this throws
                        // CancellationException, which the catch below also takes, so nothing is
                        // stored.
                        ensureActive()
                        validateAndStoreResponse(arrayOfConfigTypes, JSONObject(response.response))
                    } catch (exception: Exception) {
                        Logger.iLog(TAG,"Exception occurred while converting config response into JSON")
                    }
                }
        }
    }


    private fun createRequestHeaders() = mutableMapOf<String, String>().also { headers ->
        headers["user-agent"] = SdkUtils.getUserAgent()
        headers["Content-Type"] = "application/json"
    }

    abstract fun configJsonToObj(configType: ConfigTypes, configJson: JSONObject): Config?
    private fun isOnLowerVersion(latestVersion: String): Boolean {
        return latestVersion != version
    }

    suspend fun start() {
        // Without an application context nothing starts, so a later start() can still run.
        val context = SdkUtils.sApplicationContext ?: return
        // getAndSet makes a repeated or concurrent start a no-op until stop() resets the flag.
        if (mIsStarted.getAndSet(true)) return

        mConfigStore = getConfigPrefStore(context, CONFIG_SHARED_PREF)
        val savedConfigs = mConfigStore.getAllConfigs(configArray)
        // Configs are read off the main thread, but the cache is changed on the main dispatcher,
        // as it is in validateAndStoreResponse and stop().
        withContext(Dispatchers.Main) { mCachedConfigs.addAll(savedConfigs) }

        for (config in mCachedConfigs) {
            Logger.iLog(TAG, "${config.getType()} is served from cache")
        }

        // With nothing saved, every type in configArray is requested and the expiry check is
        // skipped; without network, control falls through to the expiry check, which also needs
        // network.
        if (savedConfigs.isEmpty() && NetworkUtils.isNetworkAvailable(context)) {
            // No saved configs. Let's us fetch all the configs from the server.
            fetchConfigsFromServer(configArray.toMutableList())
            return
        }
        checkIfConfigExpired(configArray.toMutableList()).let { configsList ->
            if (configsList.isNotEmpty() && NetworkUtils.isNetworkAvailable(context)) {
                // fetch expired configs from the server
                fetchConfigsFromServer(configsList)
            }
        }
    }


    @VisibleForTesting
    fun checkIfConfigExpired(configTypes: MutableList<ConfigTypes>): MutableList<ConfigTypes> {
        val expiredConfigs = mutableListOf<ConfigTypes>()
        for (type in configTypes) {
            // Expiry comes from getConfig, so it is the cached config's value or, when none is
            // cached, the default instance's value.
            if (mConfigStore.hasExpired(type, getExpiryForType(type))) {
                expiredConfigs.add(type)
            }
        }
        return expiredConfigs
    }

    /**
     * A type is requested only if it is neither cached nor part of a request that is still
     * running.
     */
    suspend fun checkRequiredConfigOtherwiseRequest(requiredConfigs : Array<ConfigTypes>){
        val notPresentConfigs = arrayListOf<ConfigTypes>()
        requiredConfigs.forEach { config ->
            if (!isPresentInCache(config) && !(configNWJob?.isActive == true && configsInRequest.contains(config)))
                notPresentConfigs.add(config)
        }
        if(notPresentConfigs.isEmpty()) return
        // The join is needed because fetchConfigsFromServer returns without fetching while another
        // job is active.
        if(configNWJob?.isActive == true) (configNWJob as Job).join()
        fetchConfigsFromServer(notPresentConfigs)
    }

    @VisibleForTesting
    fun isPresentInCache(config: ConfigTypes): Boolean {
        // A miss still lets getConfig return a default instance, so this check is the only way to
        // tell whether the server or the store supplied the type.
        return mCachedConfigs.contains(getConfig(config))
    }

    @VisibleForTesting
    suspend fun validateAndStoreResponse(arrayOfConfigTypes: MutableList<ConfigTypes>, configJson: JSONObject) {
        try {
            val configArray = configJson.getJSONArray("configs")

            for (i in 0 until configArray.length()) {
                val configObj = configArray.get(i) as JSONObject
                val status = configObj.getInt("status")
                val typeString = configObj.getString("type")

                // Entries whose type was not in this request are skipped.
                var isConfigTypeValid = false
                arrayOfConfigTypes.forEach{
                    if(typeString == it.value){
                        isConfigTypeValid = true
                    }
                }

                if(!isConfigTypeValid){
                    // irrelevant response received for other config types hence let's ignore
                    continue
                }

                // Statuses other than 304 and 200 change neither the cache nor the timestamp.
                if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // content not modified
                    Logger.iLog(TAG,"Config has not been changed. falling back to default or last saved configs")
                    mConfigStore.updateTimestamp(fromValue(typeString), System.currentTimeMillis())
                } else if (status == HttpURLConnection.HTTP_OK) {
                    // content has been modified. Implies new config
                    val config = configObj.getJSONObject("content")
                    val parsedConfig = configJsonToObj(fromValue(typeString), config)
                    if (parsedConfig != null && parsedConfig.isValid()) {
                        Logger.iLog(TAG,"Config parsed successfully and cached - ${parsedConfig.mType.value}")

                        withContext(Dispatchers.Main) {
                            // HashSet.add keeps an existing equal element, so without the remove
                            // the old config would stay cached.
                            mCachedConfigs.remove(parsedConfig)
                            mCachedConfigs.add(parsedConfig)
                        }

                        mConfigStore.putConfig(
                            fromValue(typeString),
                            parsedConfig.toJson().toString()
                        )
                    } else {
                        Logger.iLog(TAG,"Config is not valid $typeString , falling back to default or last saved configs")
                    }
                }
            }

        } catch (e: JSONException) {
            Logger.iLog(TAG,"Invalid Response received.")
        }
    }

    abstract fun fromValue(type: String): ConfigTypes

    @VisibleForTesting
    fun constructRequestPayload(arrayOfConfigTypes: MutableList<ConfigTypes>): JSONObject {
        val configJsonArray = JSONArray()
        arrayOfConfigTypes.forEach {
            configJsonArray.put(JSONObject().apply {
                put("type", it.value)
                put(
                    "lastUpdatedTs",
                    mConfigStore.getLastUpdatedTimeStamp(it)
                )
            })
        }
        val payloadJson = JSONObject()
        payloadJson.put("appId", SdkUtils.sAppId)
        payloadJson.put("version", SDKVersion)
        payloadJson.put("configs", configJsonArray)
        return payloadJson
    }

    /**
     * Linear scan: returns the cached entry equal to the default instance, or the default itself
     * when none matches.
     */
    fun getConfig(configType: ConfigTypes): Config {
        val tempConfig = getConfigInstance(configType)
        for (config in mCachedConfigs) {
            if(tempConfig == config){
            return config
            }
        }
        return tempConfig
    }

    abstract fun getConfigInstance(configType: ConfigTypes) : Config

    /**
     * Logs a publisher-facing warning only when the root config has an sdk entry whose latest
     * differs from version; it returns nothing.
     */
    fun isPubOnLatestSDKVersion() {
        (getConfig(ConfigTypes.TYPE_ROOT) as RootConfig).sdk?.let {
            if (isOnLowerVersion(it.latest)) {
                Logger.log(
                    Logger.InternalLogLevel.WARNING,
                    Logger.PUBLISHER_FACING_LOGS_TAG,
                    "Latest version (${it.latest}) of SDK is available"
                )
            }
        }
    }


    /**
     * Same test as isPresentInCache for each type; an empty array gives true.
     */
    fun haveAllRequiredConfigs(requiredConfigs : Array<ConfigTypes>) : Boolean
    {
        requiredConfigs.forEach { config ->
            if (!mCachedConfigs.contains(getConfig(config))) {
                return@haveAllRequiredConfigs false
            }
        }
        return@haveAllRequiredConfigs true
    }

    suspend fun stop() {
        // Acts only if started; the cache is cleared and any active fetch is cancelled, but
        // mConfigStore stays assigned.
        if (!mIsStarted.getAndSet(false)) return

        withContext(Dispatchers.Main) { mCachedConfigs.clear() }

        if (configNWJob?.isActive == true) {
            configNWJob?.cancel()
        }
        configNWJob = null
    }
}
