/*
 * Checks the public start of BellalinSdk and the newer ConfigManager. Start must fail with
 * ConfigFetchFailed when the server is closed and nothing is stored. Against a live ConfigServer
 * it must succeed with one request for root and signals, answer a later start with no request, and
 * stop and restart components as the app leaves and returns to the foreground. Other tests cover
 * refetching after expiry, a blank app id and no active network; RootConfig.setMockUrl routes
 * fetches to the server.
 */
package ai.bellalin

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.core.ConfigManager
import ai.bellalin.core.ConfigType
import ai.bellalin.core.KeyValueStore
import ai.bellalin.core.SdkGlobals
import ai.bellalin.sdk.BellalinSdk
import ai.bellalin.sdk.BellalinSdkConfiguration
import ai.bellalin.stubs.ConfigServer
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun configuration(appId: String = "app-1") = BellalinSdkConfiguration.Builder(context, appId).build()

    @After
    fun tearDown() = RootConfig.setMockUrl(null)

    @Test
    fun startFetchesAndStoresConfigsThenServesThemFromTheStore() {
        assertFalse(SdkGlobals.helper.isInitialized)
        // The stand-in is down and nothing is cached: the start fails after its retries.
        val down = ConfigServer().also { it.close() }
        RootConfig.setMockUrl(down.url)
        val failed = RecordingListener()
        BellalinSdk.initialize(configuration(), failed)
        assertEquals(BellalinAdRequestStatus.ConfigFetchFailed().message, failed.await(seconds = 60)?.message)
        assertFalse(BellalinSdk.isSDKInitialized)

        ConfigServer().use { server ->
            RootConfig.setMockUrl(server.url)
            val listener = RecordingListener()
            BellalinSdk.initialize(configuration(), listener)
            assertNull(listener.await())
            assertTrue(listener.onMainThread)
            assertTrue(BellalinSdk.isSDKInitialized)

            val request = server.requests.single()
            assertEquals("app-1", request.getString("appId"))
            // Only the first two entries are read.
            assertEquals(listOf("root", "signals"),
                (0 until 2).map { request.getJSONArray("configs").getJSONObject(it).getString("type") })
            val manager = BellalinSdk.initManager.configManager!!
            // Fetched values: retry count 1 and cell true. After the activity stops the count
            // reads 2; after it starts again it reads 1, while requests stay at 1.
            assertEquals(1, manager.rootConfig.retry!!.count)
            assertTrue(manager.signalsConfig.cell)
            assertTrue(manager.hasConfig(ConfigType.TYPE_ROOT) && manager.hasConfig(ConfigType.TYPE_SIGNALS))

            // A second start answers success again, with no request.
            val again = RecordingListener()
            BellalinSdk.initialize(configuration(), again)
            assertNull(again.await())

            // The app going to the background stops the components; coming back restarts them
            // from the store, with no request.
            val activity = Robolectric.buildActivity(Activity::class.java).setup()
            activity.stop()
            // The job is joined so the assertion runs only after the stop or restart has finished.
            runBlocking { BellalinSdk.initManager.restartJob!!.join() }
            assertEquals(2, manager.rootConfig.retry!!.count)
            activity.start()
            runBlocking { BellalinSdk.initManager.restartJob!!.join() }
            assertEquals(1, manager.rootConfig.retry!!.count)
            assertEquals(1, server.requests.size)
        }
    }

    @Test
    fun expiredConfigsAreAskedAgainAndA304KeepsThem() {
        ConfigServer().use { server ->
            RootConfig.setMockUrl(server.url)
            // Clearing the instances keeps stores from earlier tests out of this manager.
            KeyValueStore.instances.clear()
            SdkGlobals.helper.setAppContext(context)
            val manager = ConfigManager(context)
            runBlocking { assertTrue(manager.start(arrayOf(ConfigType.TYPE_ROOT))) }
            // An attempted timestamp of 0 plus a two-hour clock advance make root count as expired
            // at the next start. That start must send a second request with a positive
            // lastUpdatedTs and keep retry count 1.
            manager.putAttemptedTimestamp(ConfigType.TYPE_ROOT, 0)
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofHours(2))
            manager.stop()
            runBlocking { assertTrue(manager.start(arrayOf(ConfigType.TYPE_ROOT))) }
            assertEquals(2, server.requests.size)
            assertTrue(server.requests[1].getJSONArray("configs").getJSONObject(0).getLong("lastUpdatedTs") > 0)
            assertEquals(1, manager.rootConfig.retry!!.count)
        }
    }

    @Test
    fun emptyAppIdIsRejected() {
        val listener = RecordingListener()
        // An app id of only spaces must be rejected with InvalidAppId.
        BellalinSdk.initialize(configuration("  "), listener)
        assertEquals(BellalinAdRequestStatus.InvalidAppId.message, listener.await()?.message)
    }

    @Test
    fun noNetworkIsReported() {
        // Reset so initialize runs its checks again instead of reusing an earlier start.
        BellalinSdk.initManager.initialized = false
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        @Suppress("DEPRECATION")
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val listener = RecordingListener()
        BellalinSdk.initialize(configuration(), listener)
        assertEquals(BellalinAdRequestStatus.ServerUnreachable.message, listener.await()?.message)
    }
}
