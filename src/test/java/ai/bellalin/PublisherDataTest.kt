/*
 * Checks how publisher-provided data is kept. PPID, extras, location and consent set through
 * BellalinSdk must persist in the bellalin_user_info store, come back after memory is cleared and
 * feed the user and regs sections of an AdRequest; cleanUserInfo must clear them but keep the ppm
 * version. Further tests cover CMP-stored consent taking precedence, the test-suite header on ad
 * fetches, log-level gating, partial parsing of a saved location, and the older
 * PublisherProvidedInfo store.
 */
package ai.bellalin

import ai.bellalin.ads.AdSize
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.configs.SignalsConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.common.core.utils.SdkUtils
import ai.bellalin.common.sdk.BaseBellalinInit
import ai.bellalin.common.utils.info.PublisherProvidedInfo
import ai.bellalin.core.KeyValueStore
import ai.bellalin.core.SdkGlobals
import ai.bellalin.core.UserDataStore
import ai.bellalin.example.ExampleAdHandler
import ai.bellalin.sdk.BellalinSdk
import ai.bellalin.stubs.AdServer
import ai.bellalin.stubs.ConfigServer
import android.Manifest
import android.location.Location
import android.preference.PreferenceManager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ai.bellalin.common.core.storage.KeyValueStore as OlderKeyValueStore

@RunWith(RobolectricTestRunner::class)
class PublisherDataTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value, so every use goes through getInstance again.
     */
    private val userInfo get() = KeyValueStore.getInstance(app, "bellalin_user_info")

    /**
     * A minimal request built on default configs; only its user and regs sections are read here.
     */
    private fun adRequest() = AdRequest("unit-1", AdSize(320, 50), null, "v", SignalsConfig(), RootConfig(null))

    @Before
    fun setUp() {
        // The context is set before the store is taken for the first time.
        SdkGlobals.helper.setAppContext(app)
        // The first access on a cold start clears the store; take it before the SDK's own writes.
        userInfo
    }

    @Test
    fun valuesArePersistedAndReadBackByTheNextStart() {
        ConfigServer().use { server ->
            assertNull(startSdk(app, server))
            BellalinSdk.PPID = "ppid-1"
            BellalinSdk.extras = JSONObject().put("gender", BaseBellalinInit.GENDER.MALE.value)
                .put("customIds", JSONArray().put(JSONObject().put("idType", "email").put("value", "e-1")))
            BellalinSdk.setLocation(Location("").apply { latitude = 12.5; longitude = 77.25; accuracy = 10f; time = 1000L })
            // The in checks use the store's contains operator; all three values must be stored
            // before memory is cleared.
            idleUntil { "ppid" in userInfo && "user_location" in userInfo && userInfo.getValue("user_extras", "") != "" }

            // A new process: nothing in memory, the stored values stay.
            listOf("ppid", "ppidObject", "extras", "location").forEach {
                UserDataStore::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
            }
            // Reset so the second startSdk runs as a new start.
            BellalinSdk.initManager.initialized = false
            assertNull(startSdk(app, server))

            assertEquals("ppid-1", BellalinSdk.PPID)
            assertEquals(77.25, UserDataStore.location!!.longitude, 0.0)
            assertEquals(1000L, UserDataStore.location!!.time)
            val user = adRequest().toJson()!!.getJSONObject("user")
            assertEquals(1, user.getInt("gender"))
            val ids = user.getJSONObject("ext").getJSONArray("customIds")
            // PPID is appended after the customIds from extras, as an entry with idType PPID.
            assertEquals(listOf("email", "PPID"), (0 until ids.length()).map { ids.getJSONObject(it).getString("idType") })
        }
    }

    @Test
    fun cleanUserInfoKeepsOnlyThePpmVersion() {
        UserDataStore.ppmVersion = "ppm-2"
        BellalinSdk.PPID = "ppid-1"
        BellalinSdk.extras = JSONObject().put("gender", BaseBellalinInit.GENDER.FEMALE.value)
        idleUntil { "ppid" in userInfo && "user_ppmVer" in userInfo }

        // Memory must be cleared at once, including gender; the store loses ppid but keeps
        // user_ppmVer with ppm-2.
        BellalinSdk.cleanUserInfo()
        assertNull(BellalinSdk.PPID)
        assertNull(BellalinSdk.extras)
        assertNull(UserDataStore.gender)
        idleUntil { "ppid" !in userInfo && "user_ppmVer" in userInfo }
        assertEquals("ppm-2", userInfo.getValue("user_ppmVer", ""))
    }

    @Test
    fun consentStoredByACmpWinsInRequests() {
        BellalinSdk.consent = JSONObject().put("gdpr", 0).put("gdpr_consent", "publisher")
        // The updated consent replaces the one set just before, both in BellalinSdk and in the
        // request.
        BellalinSdk.updateGDPRConsent(JSONObject().put("gdpr", 0).put("gdpr_consent", "updated"))
        assertEquals("updated", BellalinSdk.consent!!.getString("gdpr_consent"))
        assertEquals("updated", adRequest().regs!!.getString("gdpr_consent"))

        @Suppress("DEPRECATION")
        val cmp = PreferenceManager.getDefaultSharedPreferences(app)
        // With the IAB keys in default preferences, the request must use cmp-tc and gdpr 1, while
        // BellalinSdk.consent still holds updated.
        cmp.edit().putString("IABTCF_TCString", "cmp-tc").putInt("IABTCF_gdprApplies", 1).commit()
        var regs = adRequest().regs!!
        assertEquals("cmp-tc", regs.getString("gdpr_consent"))
        assertEquals(1, regs.getInt("gdpr"))
        assertEquals("updated", BellalinSdk.consent!!.getString("gdpr_consent"))

        // Without gdprApplies the request has no gdpr key, even though the SDK consent carries
        // gdpr 0.
        cmp.edit().remove("IABTCF_gdprApplies").commit()
        regs = adRequest().regs!!
        assertFalse(regs.has("gdpr"))
    }

    @Test
    fun testSuiteExtraTagsAdFetches() {
        // With x-testsuite-req true in extras, the ad fetch must send the header x-testsuite-req
        // as "true".
        BellalinSdk.extras = JSONObject().put("x-testsuite-req", true)
        AdServer().use { server ->
            runBlocking { ExampleAdHandler(server.url).fetchAd(adRequest(), 5000) }
            assertEquals("true", server.requestHeaders.single()["x-testsuite-req"])
        }
    }

    @Test
    fun logLevelGatesPublisherLogs() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // At ERROR nothing is logged. At DEBUG exactly one line appears, naming only the granted
        // permission among those passed.
        BellalinSdk.setLogLevel(BaseBellalinInit.LogLevel.ERROR)
        BellalinSdk.printGrantedPermissions(app, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA))
        assertTrue(ShadowLog.getLogsForTag("[Bellalin]").isEmpty())
        BellalinSdk.setLogLevel(BaseBellalinInit.LogLevel.DEBUG)
        BellalinSdk.printGrantedPermissions(app, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA))
        val message = ShadowLog.getLogsForTag("[Bellalin]").single().msg
        assertTrue(message.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertFalse(message.contains(Manifest.permission.CAMERA))
    }

    @Test
    fun savedLocationThatDoesNotParseKeepsWhatWasParsed() {
        UserDataStore.location = null
        // "12.5 " parses as latitude and "east" does not; the latitude is kept and the longitude
        // stays 0.0.
        userInfo.putValue("user_location", "12.5 ,east")
        awaitSuspend { UserDataStore.loadSavedData() }
        assertEquals(12.5, UserDataStore.location!!.latitude, 0.0)
        assertEquals(0.0, UserDataStore.location!!.longitude, 0.0)
    }

    @Test
    fun olderPublisherInfoIsPersistedReadBackAndCleared() {
        SdkUtils.sApplicationContext = app
        val store = OlderKeyValueStore.getInstance(app, "bellalin_user_info")
        // Each value is stored under its own key; city goes to user_city_code.
        PublisherProvidedInfo.age = 30
        PublisherProvidedInfo.city = "Pune"
        PublisherProvidedInfo.ppmVer = "ppm-3"
        PublisherProvidedInfo.location = Location("").apply { latitude = 1.5; longitude = 2.5; accuracy = 3f; time = 4L }
        idleUntil { listOf("user_age", "user_city_code", "user_ppmVer", "user_location").all { store.contains(it) } }

        // Null setters clear memory only; readUserData reads the store back.
        PublisherProvidedInfo.age = null
        PublisherProvidedInfo.city = null
        PublisherProvidedInfo.location = null
        awaitSuspend { PublisherProvidedInfo.readUserData() }
        assertEquals(30, PublisherProvidedInfo.age)
        assertEquals("Pune", PublisherProvidedInfo.city)
        assertEquals(4L, PublisherProvidedInfo.location!!.time)

        // clearUserData must clear memory and every stored key except user_ppmVer, which keeps
        // ppm-3.
        PublisherProvidedInfo.clearUserData()
        assertNull(PublisherProvidedInfo.age)
        idleUntil { !store.contains("user_age") && store.contains("user_ppmVer") }
        assertFalse(store.contains("user_location"))
        assertEquals("ppm-3", store.get("user_ppmVer", ""))
    }
}
