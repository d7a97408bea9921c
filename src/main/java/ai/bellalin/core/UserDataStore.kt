/*
 * Keeps per-user request data in memory and mirrors location, ppm version, ppid and extras to a
 * key-value preference file. Those setters hand each new value to saveToPrefs, which writes it in
 * a background coroutine. loadSavedData later reads the file back through readPref, filling only
 * fields that are still null. The extras setter splits gender, the test-suite flag, custom ids and
 * keywords out of the incoming object, and buildRequestInfo merges them with the ppid object into
 * a new request object. resolveGdprInfo lays the latest consent over a copy of gdprInfo, and clear
 * resets the fields and wipes the file except the ppm version.
 */
package ai.bellalin.core

import ai.bellalin.common.sdk.BaseBellalinInit
import ai.bellalin.common.utils.Logger
import ai.bellalin.common.utils.json.copyFrom
import android.location.Location
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object UserDataStore {

    private val TAG: String = UserDataStore::class.java.simpleName

    // Preference file name and keys
    private const val PREFS_NAME = "bellalin_user_info"
    private const val USER_LOCATION_KEY = "user_location"
    private const val PPM_VERSION_KEY = "user_ppmVer"
    private const val USER_EXTRAS_KEY = "user_extras"
    private const val PPID_KEY = "ppid"

    /**
     * Shared by saveToPrefs, readPref and clear, so preference access runs on the Default
     * dispatcher rather than the caller's thread.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Default)

    var buildType : BaseBellalinInit.BellalinBuildType = BaseBellalinInit.BellalinBuildType.ROW
    var location: Location? = null
        set(value) {
            // Stored as "latitude ,longitude ,accuracy ,time", the format that loadSavedData
            // splits on commas; a null location writes nothing.
            saveToPrefs(USER_LOCATION_KEY, value?.formatLocation())
            field = value
        }

    var ppmVersion: String? = null
        set(value) {
            saveToPrefs(PPM_VERSION_KEY, value)
            field = value
        }

    var gender: Int? = null
        private set

    var gdprInfo: JSONObject? = null
        set(value) {
            // gdprInfoCopy is a separate object filled from the new value, so resolveGdprInfo
            // writes consent into it and not into gdprInfo.
            gdprInfoCopy = value?.let { JSONObject().copyFrom(it) }
            field = value
        }

    // Copy of gdprInfo that receives the latest consent values
    var gdprInfoCopy: JSONObject? = null

    var testSuiteRequest: Boolean = false
        private set

    private var customIdsArray: JSONArray? = null
    private var customKeywords: JSONObject? = null
    var ppidObject: JSONObject? = null

    var ppid: String? = null
        set(value) {
            // A non-null ppid becomes {"idType":"PPID","value":ppid}, which buildRequestInfo adds
            // to customIds.
            if (value != null) {
                ppidObject = JSONObject().apply {
                    put("idType", "PPID")
                    put("value", value)

                }
            } else {
                ppidObject = null
            }

            saveToPrefs(PPID_KEY, value)
            field = value
        }

    var extras: JSONObject? = null
        set(value) {
            if (value != null) {
                // The MIN_VALUE default makes a missing or unmatched gender map to null; MALE maps
                // to 1 and FEMALE to 2.
                gender = when (value.optInt("gender", Integer.MIN_VALUE)) {
                    BaseBellalinInit.GENDER.MALE.value -> 1
                    BaseBellalinInit.GENDER.FEMALE.value -> 2
                    else -> null
                }

                testSuiteRequest = value.optBoolean("x-testsuite-req", false)

                // im_customIds is taken out of the stored extras and kept apart; a value that is
                // not a JSONArray makes the cast throw.
                value.remove("im_customIds")?.let { customIdsArray = it as JSONArray }
                customKeywords = value.optJSONObject("customKeywords")
                // Remove empty extras
                field = if (value.length() == 0) null else value
            } else {
                gender = null
                field = null
            }
            // A null extras is saved as an empty string, which readPref reads back as null.
            saveToPrefs(USER_EXTRAS_KEY, value?.toString().orEmpty())
        }

    private fun Location.formatLocation(): String {
        return "$latitude ,$longitude ,$accuracy ,$time"
    }

    /**
     * With consent available, gdpr_consent and gdpr are written into gdprInfoCopy and that copy is
     * returned, or the consent itself if there is no copy; without consent, gdprInfo is returned.
     * Putting null for gdpr removes that key.
     */
    fun resolveGdprInfo(): JSONObject? {
        return GdprConsentSource.getConsentInfo()?.let { adoptedConsent ->
            gdprInfoCopy?.apply {
                put("gdpr_consent", adoptedConsent["gdpr_consent"])

                if (adoptedConsent.has("gdpr")) {
                    put("gdpr", adoptedConsent["gdpr"])
                } else {
                    put("gdpr", null)
                }
            } ?: adoptedConsent

        } ?: gdprInfo
    }

    fun buildRequestInfo(): JSONObject? {
        // Rebuilding from the string gives a separate object, so the edits below leave the stored
        // extras unchanged.
        return if (extras?.toString() != null) {

            JSONObject(extras.toString()).apply {
                remove("gender")

                val ids = customIdsArray
                val customIdsArray = optJSONArray("customIds")
                // Stored ids are only appended to a customIds array that extras already has:
                // customIds [A] with stored [B, C] gives [A, B, C], while extras without customIds
                // drops B and C.
                if ((ids != null) && (customIdsArray != null)) {
                    for (i in 0 until ids.length()) {
                        customIdsArray.put(ids.getJSONObject(i))
                    }
                }
                // With a ppid, its object is appended to customIds, which is created if absent;
                // without one, any PPID entries already in customIds are stripped.
                ppidObject?.also { ppid ->
                    val array = optJSONArray("customIds")
                    if (array == null) {
                        put("customIds", JSONArray().put(ppid))
                    } else {
                        put("customIds", array.put(ppid))
                    }
                } ?: run {
                    optJSONArray("customIds")?.let { array ->
                        // Walk backwards so removals do not shift the entries still to check
                        for (i in array.length() - 1 downTo 0) {
                            if (array.getJSONObject(i)["idType"] == "PPID") {
                                array.remove(i)
                            }
                        }
                    }
                }


                customKeywords?.also {
                    optJSONObject("customKeywords")
                }
            }


        } else {
            // Without extras, the result is either {"customIds":[ppidObject]} or an empty object.
            JSONObject().apply {
                ppidObject?.also {
                    put("customIds", JSONArray().put(it))
                } ?: run {
                    optJSONArray("customIds")?.let { array ->
                        for (i in array.length() - 1 downTo 0) {
                            if (array.getJSONObject(i)["idType"] == "PPID") {
                                array.remove(i)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clear user extras, ppid, gender and location values.
     * Then wipe the saved preferences, keeping only the ppm version.
     */
    fun clear() {
        gender = null
        // These setters write too: a null location saves nothing, and a null extras saves an empty
        // string.
        location = null
        extras = null
        ppid = null

        // After the wipe, the in-memory ppmVersion is written back, so it is the only key that
        // survives.
        scope.launch {
            SdkGlobals.helper.getAppContext()?.let { context ->
                with(KeyValueStore.getInstance(context, PREFS_NAME)) {
                    clear()
                    ppmVersion?.let { putValue(PPM_VERSION_KEY, it) }
                }
            }
        }
    }

    /**
     * Load values from shared prefs to respective fields in memory
     */
    suspend fun loadSavedData() {
        // Each field is filled only when still null, and it is assigned through its setter, which
        // saves the loaded value again.
        withContext(Dispatchers.Main.immediate) {
            ppmVersion = ppmVersion ?: readPref(PPM_VERSION_KEY, "") as String?

            extras = extras ?: (readPref(USER_EXTRAS_KEY, "") as? String)?.let { extras ->
                try {
                    JSONObject(extras)
                } catch (e: JSONException) {
                    Logger.iLog(TAG, "Exception in parsing user extras", e)
                    null
                }
            }

            ppid = ppid ?: readPref(PPID_KEY, "") as String?

            location?.let { return@withContext }

            var loc: Location? = null
            (readPref(USER_LOCATION_KEY, "") as String?)?.let {
                try {
                    // A saved string such as "1.5 ,2.5 ,10.0 ,42" splits into four parts, read in
                    // the order formatLocation wrote them.
                    val values = it.split(",".toRegex()).toTypedArray()
                    // Assigned before parsing, so a partly parsed location is still kept
                    Location("").also { newLocation -> loc = newLocation }.apply {
                        latitude = values[0].toDouble()
                        longitude = values[1].toDouble()
                        accuracy = values[2].toFloat()
                        time = values[3].toLong()
                    }
                } catch (e: Exception) {
                    Logger.iLog(TAG, "Failed to retrieve location from preferences", e)
                }
            }
            location = loc
        }
    }

    /**
     * Save a pair of key, value to shared preferences
     */
    private fun saveToPrefs(key: String, value: Any?) {
        // A null value launches no write, so the key keeps whatever was saved before.
        value?.let { storedValue ->
            scope.launch {
                SdkGlobals.helper.getAppContext()?.let { context ->
                    KeyValueStore.getInstance(context, PREFS_NAME).putValue(key, storedValue)
                }
            }
        }
    }

    /**
     * Read a particular value from provided key and return else return null
     */
    private suspend fun readPref(prefKey: String, default: Any) : Any? {
        // Runs on the shared scope and suspends until the read finishes; with no app context the
        // result is null.
        return scope.async {
            SdkGlobals.helper.getAppContext()?.let {
                with(KeyValueStore.getInstance(it, PREFS_NAME)) {
                    val value = getValue(prefKey, default)
                    // Sentinel values count as unset: an empty string, Int or Long MIN_VALUE, or
                    // Boolean false all yield null. A null value passes through as null.
                    val isValueValid = value?.run {
                        when (this) {
                            is Boolean -> this
                            is Int -> this != Integer.MIN_VALUE
                            is Long -> this != Long.MIN_VALUE
                            is String -> this.isNotEmpty()
                            else -> true
                        }
                    }
                    if (isValueValid != false) value else null
                }

            }
        }.await()
    }

}
