/*
 * Checks that an AdRequest built after the SDK has started writes the prepared environment into
 * its JSON: device, location, carrier, consent, publisher extras and identifiers. The test first
 * sets up the Robolectric environment, which covers permissions, ANDROID_ID, telephony and a GPS
 * location. It then starts the SDK against a ConfigServer, sets consent and extras on BellalinSdk,
 * and builds the request from the started config manager's signals and root configs. Assertions
 * read the device, app, user, regs, imp and ext.sdk sections of the result.
 */
package ai.bellalin

import ai.bellalin.ads.AdSize
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.configs.SignalsConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.common.core.signals.DisplayInfo
import ai.bellalin.common.core.signals.GeoInfo
import ai.bellalin.common.sdk.BaseBellalinInit
import ai.bellalin.core.AdvertisingIdHelper
import ai.bellalin.core.StoredValueHolder
import ai.bellalin.core.UserDataStore
import ai.bellalin.sdk.BellalinSdk
import ai.bellalin.stubs.ConfigServer
import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.telephony.TelephonyManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AdRequestTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Gives the lowercase hex digest of the string's bytes, each byte written as two digits; it
     * computes the expected hashed ids in idmap.
     */
    private fun hex(algorithm: String, value: String) =
        MessageDigest.getInstance(algorithm).digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun requestCarriesTheStateOfTheStartedSdk() {
        // Granted before startSdk, so the state the SDK reads when it starts already includes
        // network-state and fine-location access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION)
        // This ANDROID_ID is the input to both the MD5 and the SHA-1 values checked in idmap.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id-1")
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setNetworkOperatorName("Carrier One")
            setNetworkOperator("310260")
        }
        // A GPS location at latitude 12.5 becomes the last known one; the geo block must report it
        // as type 1 with lat 12.5.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.5; longitude = 77.5; accuracy = 8f; time = 1000L }
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        }
        ConfigServer().use { server ->
            assertNull(startSdk(app, server))
            // idleUntil is given GeoInfo.sLocation becoming non-null, so the request below is
            // built only once the SDK holds a location.
            idleUntil { GeoInfo.sLocation != null }
            // Consent and extras are set after the start but before the request, so regs and user
            // must take them from BellalinSdk when the request is built.
            BellalinSdk.consent = JSONObject().put("gdpr", 1).put("gdpr_consent", "consent-string")
            BellalinSdk.extras = JSONObject().put("gender", BaseBellalinInit.GENDER.FEMALE.value)
            // The request uses the configs of the SDK just started, so the test covers what
            // startSdk loaded.
            val configs = BellalinSdk.initManager.configManager!!

            // Size 320x50 must come out as imp h 50. The k=v object must appear under imp.ext, and
            // omidEnabled must put AdRequest.API_OMID first in ext.sdk.apis.
            val json = AdRequest("unit-1", AdSize(320, 50), JSONObject().put("k", "v"), BellalinSdk.SDKVersion,
                configs.signalsConfig, configs.rootConfig, omidEnabled = true).toJson()!!

            val device = json.getJSONObject("device")
            val geo = device.getJSONObject("geo")
            assertEquals(1, geo.getInt("type"))
            assertEquals(12.5, geo.getDouble("lat"), 0.0)
            assertEquals(0, device.getInt("lmt"))
            // No Play services under Robolectric: no id, and the fetch is reported as an error.
            assertEquals(AdvertisingIdHelper.FETCH_ERROR_MESSAGE, AdvertisingIdHelper.checkAdIdError()?.message)
            assertEquals(app.resources.displayMetrics.density.toDouble(), device.getDouble("screendensity"), 0.001)
            assertEquals("en_US", device.getString("localization"))
            assertEquals(DisplayInfo.Orientation.PORTRAIT.key, device.getInt("orientation"))
            assertTrue(device.getInt("connectiontype") >= 0)
            assertTrue(device.getString("ua").isNotEmpty())
            assertEquals("robolectric", device.getString("make"))
            assertEquals("Carrier One", device.getString("carrier"))
            // The operator string 310260 must come out as 310-260, split after its third
            // character.
            assertEquals("310-260", device.getString("mccmnc"))
            assertEquals(app.packageName, json.getJSONObject("app").getString("bundle"))
            // GENDER.FEMALE, set in extras, must be written as 2 in user.gender.
            assertEquals(2, json.getJSONObject("user").getInt("gender"))
            assertEquals("consent-string", json.getJSONObject("regs").getString("gdpr_consent"))
            val imp = json.getJSONObject("imp")
            assertEquals(50, imp.getInt("h"))
            assertEquals("v", imp.getJSONObject("ext").getString("k"))

            val sdk = json.getJSONObject("ext").getJSONObject("sdk")
            // idmap is held as a JSON string inside ext.sdk, so it is parsed again before its keys
            // are read.
            val idmap = JSONObject(sdk.getString("idmap"))
            assertEquals(hex("MD5", "android-id-1"), idmap.getString("um5"))
            assertEquals(hex("SHA-1", "android-id-1"), idmap.getString("o1"))
            // With no advertising id available, idmap must not hold a gpid key at all.
            assertFalse(idmap.has("gpid"))
            assertEquals(StoredValueHolder.storedValue, sdk.getString("sid"))
            assertTrue(sdk.getString("rid").isNotEmpty() && sdk.getLong("ts") > 0)
            assertEquals(AdRequest.API_OMID, sdk.getJSONArray("apis").getInt(0))
        }
    }
}
