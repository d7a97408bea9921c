/*
 * Checks how AdRequest.toJson derives its geo, impression size, id map, apis and orientation from
 * the signals config, the display, the root config's id flags and the display rotation. A location
 * is stored in UserDataStore, but the geo block is filled only when the signals config turns
 * location on. The second test moves the shadow display between rotations and reads back the
 * orientation of a new request each time.
 */
package ai.bellalin

import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.configs.SignalsConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.common.core.signals.DisplayInfo
import ai.bellalin.core.SdkGlobals
import ai.bellalin.core.UserDataStore
import android.location.Location
import android.view.Surface
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The ad request's rules without a device location fix: its own JVM, so GeoInfo holds none. */
@RunWith(RobolectricTestRunner::class)
class AdRequestRulesTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun geoImpAndIdsFollowSignalsScreenAndFlags() {
        SdkGlobals.helper.setAppContext(app)
        UserDataStore.location = Location("").apply { latitude = 1.5; longitude = 2.5 }
        // Both hashed ids are switched off; the id map is asserted empty below, so no gpid entry
        // is expected either.
        val root = RootConfig(null).apply { ids!!.um5 = false; ids!!.o1 = false }
        val locationOn = SignalsConfig().apply { location = true }

        // No ad size is passed, so the imp width and height are asserted against the display
        // properties.
        val json = AdRequest("unit-1", null, null, "v", locationOn, root).toJson()!!
        val geo = json.getJSONObject("device").getJSONObject("geo")
        assertEquals(3, geo.getInt("type"))
        assertEquals(2.5, geo.getDouble("lon"), 0.0)
        val screen = DisplayInfo.getDisplayProperties()
        assertEquals(screen.height, json.getJSONObject("imp").getInt("h"))
        assertEquals(screen.width, json.getJSONObject("imp").getInt("w"))
        assertEquals("{}", json.getJSONObject("ext").getJSONObject("sdk").getString("idmap"))
        assertEquals(0, json.getJSONObject("ext").getJSONObject("sdk").getJSONArray("apis").length())

        val off = AdRequest("unit-1", null, null, "v", SignalsConfig(), root).toJson()!!
        // The default SignalsConfig leaves location off, so geo is an empty object even though
        // UserDataStore still holds a location.
        assertEquals(0, off.getJSONObject("device").getJSONObject("geo").length())
    }

    @Test
    fun portraitOrientationFollowsTheDisplayRotation() {
        SdkGlobals.helper.setAppContext(app)
        // The port qualifier puts the configuration in portrait, so the rotation only chooses
        // between portrait and reverse portrait.
        RuntimeEnvironment.setQualifiers("port")
        @Suppress("DEPRECATION")
        val display = app.getSystemService(WindowManager::class.java)!!.defaultDisplay
        // Each call sets the rotation and builds a new request, so the orientation is read after
        // every change.
        fun orientationAt(rotation: Int): Int {
            shadowOf(display).setRotation(rotation)
            val json = AdRequest("unit-1", null, null, "v", SignalsConfig(), RootConfig(null)).toJson()!!
            return json.getJSONObject("device").getInt("orientation")
        }
        assertEquals(DisplayInfo.Orientation.PORTRAIT.key, orientationAt(Surface.ROTATION_90))
        assertEquals(DisplayInfo.Orientation.REVERSE_PORTRAIT.key, orientationAt(Surface.ROTATION_270))
    }
}
