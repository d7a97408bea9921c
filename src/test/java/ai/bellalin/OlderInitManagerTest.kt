/*
 * Checks the older AbstractInitManager's initSDK. With a stored config entry and a 1.0.0 database
 * present, init must clear both, keep publisher.db and store the new SDK version. It must also set
 * the app id and a session id, start components once and answer the listener on the main thread.
 * Afterwards an activity going to the background and back must stop and restart the primary
 * components, as counted in Manager.
 */
package ai.bellalin

import ai.bellalin.common.core.configs.ConfigTypes
import ai.bellalin.common.core.utils.SdkUtils
import ai.bellalin.common.sdk.AbstractInitManager
import ai.bellalin.common.utils.SessionUtils
import ai.bellalin.sdk.BellalinSdkConfiguration
import android.app.Activity
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OlderInitManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The caller's part: its components and its SDK version. */
    private class Manager : AbstractInitManager() {
        // Volatile, so the test thread sees increments made on whichever thread runs the
        // lifecycle-driven calls.
        @Volatile var starts = 0
        @Volatile var stops = 0

        override fun getSdkAndVersion() = "sdk-2.0.0"
        // Delegates to the base class's initComponent.
        override suspend fun initPrimaryComponents(context: Context?) = initComponent(context)
        override suspend fun startComponents(): Boolean {
            starts++
            return true
        }
        override suspend fun stopPrimaryComponents() {
            stops++
        }
        override fun requiredConfig() = arrayOf(ConfigTypes.TYPE_ROOT)
    }

    @Test
    fun initCleansAChangedVersionCallsBackAndFollowsTheForeground() {
        val configStore = "ai.bellalin.KeyValueStore.config_store"
        // The entry and the 1.0.0 database are what init must remove; publisher.db must survive.
        app.getSharedPreferences(configStore, Context.MODE_PRIVATE).edit().putString("root", "{}").commit()
        app.openOrCreateDatabase("ai.bellalin_1.0.0.db", Context.MODE_PRIVATE, null).close()
        app.openOrCreateDatabase("publisher.db", Context.MODE_PRIVATE, null).close()

        val manager = Manager()
        val listener = RecordingListener()
        manager.initSDK(BellalinSdkConfiguration.Builder(app, "account-1").build(), listener)
        assertNull(listener.await())
        assertTrue(listener.onMainThread)
        assertTrue(manager.isSDKInitialized())
        assertEquals("account-1", SdkUtils.sAppId)
        assertNotNull(SessionUtils.sessionId)
        // The stored version is the string from getSdkAndVersion.
        assertEquals("sdk-2.0.0", SdkUtils.getStoredSdkVersion(app))
        assertFalse(app.getSharedPreferences(configStore, Context.MODE_PRIVATE).contains("root"))
        assertEquals(listOf("publisher.db"), app.databaseList().filter { it.endsWith(".db") })
        assertEquals(1, manager.starts)
        assertTrue(manager.isPrimaryComponentStarted)

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Stopping must call stopPrimaryComponents once and clear isPrimaryComponentStarted;
        // starting again must bring starts to 2 with no second stop.
        activity.stop()
        idleUntil { manager.stops == 1 && !manager.isPrimaryComponentStarted }
        activity.start()
        idleUntil { manager.starts == 2 && manager.isPrimaryComponentStarted }
        assertEquals(1, manager.stops)
    }
}
