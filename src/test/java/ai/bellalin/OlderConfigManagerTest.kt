/*
 * Drives the older AbstractConfigManager against a ConfigServer through fetch, store, serving from
 * the store, refresh after expiry, rejection of an invalid config, and the mock-response path.
 * Manager supplies what the abstract class leaves open: the required config types, JSON-to-Config
 * mapping, per-type defaults and the preference store. It keeps the store in store so tests can
 * read and age its timestamps. Each test starts with KeyValueStore's cache emptied and the context
 * and app id set in SdkUtils; the request's appId is taken from there.
 */
package ai.bellalin

import ai.bellalin.common.ads.core.ResponseManager
import ai.bellalin.common.core.configs.AbstractConfigManager
import ai.bellalin.common.core.configs.Config
import ai.bellalin.common.core.configs.ConfigMockBroadcaster
import ai.bellalin.common.core.configs.ConfigSharedPrefStore
import ai.bellalin.common.core.configs.ConfigTypes
import ai.bellalin.common.core.configs.CrashConfig
import ai.bellalin.common.core.configs.RootConfig
import ai.bellalin.common.core.configs.SignalsConfig
import ai.bellalin.common.core.networks.DebugBroadCastManager
import ai.bellalin.common.core.storage.KeyValueStore
import ai.bellalin.common.core.utils.SdkUtils
import ai.bellalin.common.utils.Logger
import ai.bellalin.stubs.ConfigServer
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OlderConfigManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The caller's part: the config types, their classes and the default root config. */
    private class Manager(
        private val url: String,
        override val configArray: Array<ConfigTypes> = arrayOf(ConfigTypes.TYPE_ROOT, ConfigTypes.TYPE_SIGNALS, ConfigTypes.TYPE_CRASH)
    ) : AbstractConfigManager() {
        // Assigned by getConfigPrefStore, so it can be read only after the manager has created its
        // store; an earlier read throws UninitializedPropertyAccessException.
        lateinit var store: ConfigSharedPrefStore
        override val SDKVersion = "1.0.0"
        override val version = "1.0.0"

        // The anonymous store forwards configJsonToObj to the manager, so configs read back from
        // preferences use the same mapping as fetched ones.
        override fun getConfigPrefStore(context: Context, prefName: String) =
            object : ConfigSharedPrefStore(context, prefName) {
                override fun configJsonToObj(configType: ConfigTypes, configJson: JSONObject) =
                    this@Manager.configJsonToObj(configType, configJson)
            }.also { store = it }

        // Any type other than root and signals is mapped as a CrashConfig.
        override fun configJsonToObj(configType: ConfigTypes, configJson: JSONObject): Config? = when (configType) {
            ConfigTypes.TYPE_ROOT -> RootConfig.converter.fromJson(configJson, RootConfig::class.java)
            ConfigTypes.TYPE_SIGNALS -> SignalsConfig.converter.fromJson(configJson, SignalsConfig::class.java)
            else -> CrashConfig.converter.fromJson(configJson, CrashConfig::class.java)
        }

        // first throws NoSuchElementException when no type's value matches the string.
        override fun fromValue(type: String) = ConfigTypes.values().first { it.value == type }

        override fun getConfigInstance(configType: ConfigTypes): Config = when (configType) {
            // The root default carries the server url, which the test expects to read back after
            // fetching.
            ConfigTypes.TYPE_ROOT -> RootConfig(url)
            ConfigTypes.TYPE_SIGNALS -> SignalsConfig()
            else -> CrashConfig()
        }
    }

    private val all = arrayOf(ConfigTypes.TYPE_ROOT, ConfigTypes.TYPE_SIGNALS, ConfigTypes.TYPE_CRASH)

    /**
     * Lists the type strings of a captured request in order; for the first fetch that is root,
     * signals, crash.
     */
    private fun types(request: JSONObject) = request.getJSONArray("configs").let { configs ->
        (0 until configs.length()).map { configs.getJSONObject(it).getString("type") }
    }

    @Before
    fun setUp() {
        // The older store caches its instances for the process; each test has its own app.
        KeyValueStore.sKeyValueStoreMap.clear()
        SdkUtils.sApplicationContext = app
        SdkUtils.sAppId = "app-1"
    }

    @Test
    fun configsAreFetchedStoredServedFromCacheAndRefreshed() {
        ConfigServer().use { server ->
            val first = Manager(server.url)
            awaitSuspend { first.start() }
            idleUntil { first.haveAllRequiredConfigs(all) }
            // single() also proves that the three types went out in one request.
            assertEquals("app-1", server.requests.single().getString("appId"))
            assertEquals(listOf("root", "signals", "crash"), types(server.requests.single()))
            assertEquals(server.url, (first.getConfig(ConfigTypes.TYPE_ROOT) as RootConfig).url)
            assertEquals(50, (first.getConfig(ConfigTypes.TYPE_CRASH) as CrashConfig).maxEvents)

            // The level is set before the check, which must log exactly one line under the tag,
            // mentioning 1.0.1-beta30.
            Logger.setLogLevel(Logger.InternalLogLevel.WARNING)
            first.isPubOnLatestSDKVersion()
            assertTrue(ShadowLog.getLogsForTag("[Bellalin]").single().msg.contains("1.0.1-beta30"))
            // After stop the configs are no longer held in memory, so haveAllRequiredConfigs is
            // false until a new start loads them.
            awaitSuspend { first.stop() }
            assertFalse(first.haveAllRequiredConfigs(all))

            // Stored and fresh: served with no request.
            val second = Manager(server.url)
            awaitSuspend { second.start() }
            // Checked without waiting: the stored configs must be available as soon as start
            // returns, and the request count stays at 1.
            assertTrue(second.haveAllRequiredConfigs(all))
            assertEquals(1, server.requests.size)

            // Expired since the data's own time: asked again, and the 304 refreshes its timestamp.
            val updatedTs = ConfigServer.load().getLong("updatedTs")
            // Setting the signals timestamp back to the data's updatedTs makes only signals count
            // as expired. The third manager must then ask for signals alone and move the stored
            // timestamp past updatedTs.
            second.store.updateTimestamp(ConfigTypes.TYPE_SIGNALS, updatedTs)
            val third = Manager(server.url)
            awaitSuspend { third.start() }
            idleUntil { third.store.getLastUpdatedTimeStamp(ConfigTypes.TYPE_SIGNALS) > updatedTs }
            assertEquals(listOf("signals"), types(server.requests[1]))
            assertTrue(third.haveAllRequiredConfigs(all))
        }
    }

    @Test
    fun startWithoutAContextLeavesALaterStartFree() {
        ConfigServer().use { server ->
            val manager = Manager(server.url)
            // A start with no context must not block the next one; once the context is back, the
            // same manager must reach all configs.
            SdkUtils.sApplicationContext = null
            awaitSuspend { manager.start() }
            SdkUtils.sApplicationContext = app
            awaitSuspend { manager.start() }
            idleUntil { manager.haveAllRequiredConfigs(all) }
        }
    }

    @Test
    fun invalidConfigIsNotStoredAndMissingOnesAreAskedAfterTheRunningFetch() {
        val data = ConfigServer.load()
        // With minBatch 5 in its data, the crash config must be rejected: it ends up neither
        // cached nor stored.
        data.getJSONObject("configs").getJSONObject("crash").put("minBatch", 5)
        ConfigServer(data).use { server ->
            val manager = Manager(server.url, arrayOf(ConfigTypes.TYPE_ROOT, ConfigTypes.TYPE_SIGNALS))
            awaitSuspend { manager.start() }
            awaitSuspend { manager.checkRequiredConfigOtherwiseRequest(all) }
            idleUntil { server.requests.size == 2 }
            assertEquals(listOf("crash"), types(server.requests[1]))
            idleUntil { manager.haveAllRequiredConfigs(arrayOf(ConfigTypes.TYPE_ROOT, ConfigTypes.TYPE_SIGNALS)) }
            // The pause gives any late store write time to land before crash is checked as absent.
            Thread.sleep(200)
            assertFalse(manager.isPresentInCache(ConfigTypes.TYPE_CRASH))
            assertFalse(manager.store.hasConfig(ConfigTypes.TYPE_CRASH))
        }
    }

    @Test
    fun mockResponseGoesThroughTheSamePathAndIsBroadcast() {
        ConfigServer().use { server ->
            val manager = Manager(server.url, arrayOf(ConfigTypes.TYPE_ROOT))
            awaitSuspend { manager.start() }
            idleUntil { manager.isPresentInCache(ConfigTypes.TYPE_ROOT) }
            val broadcasts = mutableListOf<Intent>()
            LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) { broadcasts.add(intent) }
            }, IntentFilter(DebugBroadCastManager.BroadCastActions.MOCK_RESPONSE_USE.toString()))

            // The mock reply set here holds one signals config with status 200 and location true.
            ResponseManager.configResponse = JSONObject().put("configs", JSONArray().put(JSONObject()
                .put("type", "signals").put("status", 200).put("content", JSONObject().put("location", true))))
            // The broadcaster must apply the reply, so getConfig returns it. It must also send
            // exactly one MOCK_RESPONSE_USE broadcast whose mock_response_type is config.
            awaitSuspend { ConfigMockBroadcaster(manager, mutableListOf(ConfigTypes.TYPE_SIGNALS)).run() }
            assertTrue((manager.getConfig(ConfigTypes.TYPE_SIGNALS) as SignalsConfig).location)
            idleUntil { broadcasts.isNotEmpty() }
            assertEquals("config", broadcasts.single().getStringExtra("mock_response_type"))
        }
    }
}
