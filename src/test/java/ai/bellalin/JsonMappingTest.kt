/*
 * Checks the JSON mapping used by configs and by BellalinSerialization subclasses. A RootConfig
 * must round-trip through its converter with changed retry and ids values, and serialized configs
 * must leave out mType and isValid. Profile must round-trip scalars, a nested plain class, a mixed
 * list and a JSONObject, while members marked @IgnoreField are neither written nor read.
 */
package ai.bellalin

import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.core.configs.CrashConfig
import ai.bellalin.common.utils.json.IgnoreField
import ai.bellalin.sdk.BellalinSerialization
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonMappingTest {

    /**
     * Child does not extend BellalinSerialization, so it shows that nested plain classes are
     * mapped as well.
     */
    class Child {
        var label: String? = null
        var weight: Double = 0.0
    }

    class Profile : BellalinSerialization<Profile>() {
        var name: String = ""
        var age: Int = 0
        var child: Child? = null
        var tags: List<Any?> = emptyList()
        var payload: JSONObject? = null
        /**
         * Ignored members keep their initial values after fromJSON, even when the input carries
         * their keys.
         */
        @IgnoreField
        var secret: String = "hidden"
        @IgnoreField
        var ID: String = "none"
    }

    @Test
    fun configRoundTripsThroughItsConverterAndLeavesOutIgnoredMembers() {
        // The url passed to the constructor must come back as parsed.url.
        val root = RootConfig("https://configs.example.test/v1")
        root.retry!!.count = 5
        root.ids!!.um5 = false
        val json = root.toJson()!!
        assertFalse(json.has("mType"))
        assertEquals(5, json.getJSONObject("retry").getInt("count"))

        val parsed = RootConfig.createConverter().fromJson(json, RootConfig::class.java)!!
        assertEquals("https://configs.example.test/v1", parsed.url)
        assertEquals(5, parsed.retry!!.count)
        assertFalse(parsed.ids!!.um5)
        assertEquals(true, parsed.isValid())

        val crash = CrashConfig().toJson()!!
        assertFalse(crash.has("mType"))
        assertFalse(crash.has("isValid"))
        // A default CrashConfig must serialize enabled.catch as false.
        assertEquals(false, crash.getJSONObject("enabled").getBoolean("catch"))
    }

    @Test
    fun serializationSubclassRoundTripsNestedObjectsListsAndJson() {
        val profile = Profile().apply {
            name = "ada"
            age = 36
            child = Child().apply { label = "kid"; weight = 12.5 }
            tags = listOf("a", 2)
            payload = JSONObject().put("k", "v")
            secret = "changed"
            ID = "id-1"
        }
        val json = profile.toJSON()!!
        assertFalse(json.has("secret"))
        assertFalse(json.has("ID"))

        // The output is parsed again from text so no object is shared, and ID is put back in to
        // show that an ignored member is not read even when present.
        val back = Profile().fromJSON(JSONObject(json.toString()).put("ID", "id-1"), Profile::class.java)
        assertNotNull(back)
        assertEquals("ada", back!!.name)
        assertEquals(36, back.age)
        assertEquals("kid", back.child!!.label)
        assertEquals(12.5, back.child!!.weight, 0.0)
        // The mixed list keeps both element types: "a" stays a String and 2 stays an Int.
        assertEquals(listOf("a", 2), back.tags)
        assertEquals("v", back.payload!!.getString("k"))
        assertEquals("hidden", back.secret)
        assertEquals("none", back.ID)
    }
}
