/*
 * Keeps a set of user attributes in memory and copies each non-null value into a key-value store
 * so the values survive restarts. Every property setter queues the write of a non-null value on a
 * single-threaded coroutine scope and then updates the in-memory field. Reads through getFromPref
 * go through the same scope, so they see every write queued before them. readUserData fills only
 * the properties that are still null from the store, and clearUserData empties both memory and the
 * store while keeping the ppm version. Location is flattened to a comma-separated string on write
 * and parsed back on read.
 */
package ai.bellalin.common.utils.info

import ai.bellalin.common.core.storage.KeyValueStore
import ai.bellalin.common.core.utils.SdkUtils
import ai.bellalin.common.utils.Logger
import android.location.Location
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PublisherProvidedInfo {
    private val TAG = PublisherProvidedInfo::class.java.simpleName
    /**
     * All keys below live in this one store file, which clearUserData wipes as a whole.
     */
    private const val SHARED_PREF_FILE_USER_INFO = "bellalin_user_info"
    private const val PREF_KEY_AGE = "user_age"
    private const val PREF_KEY_AGE_GROUP = "user_age_group"
    private const val PREF_KEY_AREA_CODE = "user_area_code"
    private const val PREF_KEY_POSTAL_CODE = "user_post_code"
    private const val PREF_KEY_CITY_CODE = "user_city_code"
    private const val PREF_KEY_STATE_CODE = "user_state_code"
    private const val PREF_KEY_COUNTRY_CODE = "user_country_code"
    private const val PREF_KEY_YEAR_OF_BIRTH = "user_yob"
    private const val PREF_KEY_GENDER = "user_gender"
    private const val PREF_KEY_EDUCATION = "user_education"
    private const val PREF_KEY_LANGUAGE = "user_language"
    private const val PREF_KEY_INTEREST = "user_interest"
    private const val PREF_KEY_LOCATION = "user_location"
    private const val PREF_KEY_KEYWORDS = "user_keywords"
    private const val PREF_KEY_PPM_VER = "user_ppmVer"

    /**
     * Writes launched here are not tied to the caller, so they can finish after the setter has
     * returned. They run one at a time, in the order they were launched.
     */
    private val mPrefScope = CoroutineScope(Job() + Dispatchers.Default.limitedParallelism(1))

    /**
     * Each setter here follows one pattern: queue the stored write first, then set the backing
     * field. Assigning null clears memory only, since setValueInPref skips null, so the stored
     * value stays until clearUserData wipes the file.
     */
    var gender: Int? = null
        set(genderInt) {
            setValueInPref(PREF_KEY_GENDER, genderInt)
            field = genderInt
        }
    var yob: String? = null
        set(year) {
            setValueInPref(PREF_KEY_YEAR_OF_BIRTH, year)
            field = year
        }

    var education: Int? = null
        set(edu) {
            setValueInPref(PREF_KEY_EDUCATION, edu)
            field = edu
        }

    var age: Int? = null
        set(age) {
            setValueInPref(PREF_KEY_AGE, age)
            field = age
        }

    var language: String? = null
        set(lan) {
            setValueInPref(PREF_KEY_LANGUAGE, lan)
            field = lan
        }

    var interests: String? = null
        set(interest) {
            setValueInPref(PREF_KEY_INTEREST, interest)
            field = interest
        }

    var agegroup: Int? = null
        set(age) {
            setValueInPref(PREF_KEY_AGE_GROUP, age)
            field = age
        }

    var keywords: String? = null
        set(keywords) {
            setValueInPref(PREF_KEY_KEYWORDS, keywords)
            field = keywords
        }

    var city: String? = null
        set(city) {
            setValueInPref(PREF_KEY_CITY_CODE, city)
            field = city
        }

    var country: String? = null
        set(country) {
            setValueInPref(PREF_KEY_COUNTRY_CODE, country)
            field = country
        }

    var state: String? = null
        set(state) {
            setValueInPref(PREF_KEY_STATE_CODE, state)
            field = state
        }

    var areacode: String? = null
        set(areacode) {
            setValueInPref(PREF_KEY_AREA_CODE, areacode)
            field = areacode
        }

    var postalcode: String? = null
        set(postalcode) {
            setValueInPref(PREF_KEY_POSTAL_CODE, postalcode)
            field = postalcode
        }

    /**
     * Location of the user, stored in serialized form
     * */
    var location: Location? = null
        set(lastKnownLocation) {
            // Encodes the location through serializeLocation, and null maps to null, so assigning
            // null leaves the stored string untouched.
            val loc: String? = if (lastKnownLocation != null) serializeLocation(lastKnownLocation) else null
            setValueInPref(PREF_KEY_LOCATION, loc)
            field = lastKnownLocation
        }

    /**
     * Unlike the other properties, clearUserData never resets this one, and it writes it back into
     * the store after the wipe.
     */
    var ppmVer: String? = null
        set(version) {
            setValueInPref(PREF_KEY_PPM_VER, version)
            field = version
        }

    /**
     * Launches a write only for non-null values, and without an application context the queued
     * write does nothing. Because the scope runs one coroutine at a time, two quick assignments to
     * the same property reach the store in assignment order, so the last one wins.
     */
    private fun setValueInPref(prefKey: String, value: Any?) {
        value?.let {
            mPrefScope.launch {
                SdkUtils.sApplicationContext?.let {
                    KeyValueStore.getInstance(it, SHARED_PREF_FILE_USER_INFO)
                            .put(prefKey, value)
                }
            }
        }
    }

    /**
     * Joins the four fields with " ,", so latitude 12.5, longitude -3.0, accuracy 10.0 and time
     * 1700 become "12.5 ,-3.0 ,10.0 ,1700", the format readUserData splits apart again.
     */
    private fun serializeLocation(location: Location): String {
        return location.latitude.toString() + " ," +
                location.longitude + " ," +
                location.accuracy + " ," +
                location.time
    }

    /**
     * The null assignments change memory only, since the setters store nothing for null. The wipe
     * is then queued behind any pending writes, so those earlier writes cannot reappear after it.
     */
    fun clearUserData() {
        gender = null
        yob = null
        education = null
        age = null
        language = null
        interests = null
        agegroup = null
        keywords = null
        city = null
        country = null
        state = null
        areacode = null
        postalcode = null
        location = null
        //clear all data from pref, keeping only the ppm version
        mPrefScope.launch {
            SdkUtils.sApplicationContext?.let {
                with(KeyValueStore.getInstance(it, SHARED_PREF_FILE_USER_INFO)) {
                    clearAll()
                    // ppmVer is read when this coroutine runs, not when clearUserData was called,
                    // so a version set in between is the one kept.
                    ppmVer?.let { ver -> put(PREF_KEY_PPM_VER, ver) }
                }
            }
        }
    }

    /**
     * Runs the read on the same serial scope as the writes and waits for it, so the caller sees
     * the values from every write queued earlier. Returns null when there is no application
     * context.
     */
    suspend fun getFromPref(prefKey: String, defaultValue: Any): Any? {
        //read the stored value; empty strings, false and MIN_VALUE sentinels count as missing
        return mPrefScope.async {
            SdkUtils.sApplicationContext?.let {
                // Callers pass the sentinel as the default, so if the store hands back the default
                // for a missing key, the result maps to null; for example, an absent age read with
                // Int.MIN_VALUE comes back as null.
                when (val data = KeyValueStore.getInstance(it, SHARED_PREF_FILE_USER_INFO)
                        .get(prefKey, defaultValue)) {
                    is String -> data.ifEmpty { null }
                    is Int -> if (data == Int.MIN_VALUE) null else data
                    is Long -> if (data == Long.MIN_VALUE) null else data
                    is Boolean -> if (data) true else null
                    else -> data
                }
            }
        }.await()
    }

    /**
     * Switches to the main dispatcher, so the setters run there while each read suspends into the
     * store's scope. Only null properties are filled, and a value already in memory wins over the
     * stored one. Each loaded value passes through its setter, which queues it to be written back
     * to the store.
     */
    suspend fun readUserData() {
        withContext(Dispatchers.Main) {
            // The cast expects the key to have been stored with this property's type. A null
            // result leaves the property null and writes nothing.
            gender = gender ?: (getFromPref(PREF_KEY_GENDER, Int.MIN_VALUE)) as Int?
            yob = yob ?: (getFromPref(PREF_KEY_YEAR_OF_BIRTH, "")) as String?
            education = education ?: (getFromPref(PREF_KEY_EDUCATION, Int.MIN_VALUE)) as Int?
            age = age ?: (getFromPref(PREF_KEY_AGE, Int.MIN_VALUE)) as Int?
            language = language ?: (getFromPref(PREF_KEY_LANGUAGE, "")) as String?
            interests = interests ?: (getFromPref(PREF_KEY_INTEREST, "")) as String?
            agegroup = agegroup ?: (getFromPref(PREF_KEY_AGE_GROUP, Int.MIN_VALUE)) as Int?
            keywords = keywords ?: (getFromPref(PREF_KEY_KEYWORDS, "")) as String?
            city = city ?: (getFromPref(PREF_KEY_CITY_CODE, "")) as String?
            country = country ?: (getFromPref(PREF_KEY_COUNTRY_CODE, "")) as String?
            state = state ?: (getFromPref(PREF_KEY_STATE_CODE, "")) as String?
            areacode = areacode ?: (getFromPref(PREF_KEY_AREA_CODE, "")) as String?
            postalcode = postalcode ?: (getFromPref(PREF_KEY_POSTAL_CODE, "")) as String?
            ppmVer = ppmVer ?: (getFromPref(PREF_KEY_PPM_VER, "")) as String?
            if (location == null) {
                // A location already in memory is kept. Only a stored string is parsed, and the
                // result goes through the setter, which serializes it and stores it again.
                location = ((getFromPref(PREF_KEY_LOCATION, "")) as String?)?.let { locationString ->
                    // if location is available in file instead of memory create deserialized location obj
                    var isLocSuccessfull = false
                    val loc: Location? = //splitting by ,
                        try {
                            val vals =
                                locationString.split(",".toRegex())
                                    .toTypedArray()
                            val singleLoc = Location("")
                            try {
                                // Double and Float parsing accept surrounding whitespace but
                                // toLong does not, which is why only the last piece is trimmed. A
                                // string with fewer than four pieces throws inside this block and
                                // leaves the later fields unset.
                                singleLoc.latitude = vals[0].toDouble()
                                singleLoc.longitude = vals[1].toDouble()
                                singleLoc.accuracy = vals[2].toFloat()
                                singleLoc.time = vals[3].trim().toLong()
                                isLocSuccessfull = true
                                singleLoc
                            } catch (e: Exception) {
                                // keep the fields parsed so far
                                singleLoc
                            }
                        } catch (ex: Exception) {
                            // Reached only if splitting the string or creating the Location
                            // throws, and the location then stays null.
                            null
                        }
                    // After a partial parse, the partly filled Location is still assigned, and the
                    // failure is logged either way.
                    loc.also { if (!isLocSuccessfull) Logger.eLog(TAG, "failed to parse location") }
                }
            }
        }
    }
}
