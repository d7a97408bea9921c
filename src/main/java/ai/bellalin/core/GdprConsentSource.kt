package ai.bellalin.core

import android.preference.PreferenceManager
import org.json.JSONObject

/**
 * Reads the consent that a consent management platform stored on the device under the IAB TCF v2
 * keys in the app's default shared preferences.
 */
internal object GdprConsentSource {

    private const val TC_STRING_KEY = "IABTCF_TCString"
    private const val GDPR_APPLIES_KEY = "IABTCF_gdprApplies"

    /**
     * Null when there is no context or no TC string; "gdpr" is set only when gdprApplies is stored.
     */
    @Suppress("DEPRECATION")
    fun getConsentInfo(): JSONObject? {
        val context = SdkGlobals.helper.getAppContext() ?: return null
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val tcString = prefs.getString(TC_STRING_KEY, null) ?: return null
        return JSONObject().apply {
            put("gdpr_consent", tcString)
            if (prefs.contains(GDPR_APPLIES_KEY)) {
                put("gdpr", prefs.getInt(GDPR_APPLIES_KEY, 0))
            }
        }
    }
}
