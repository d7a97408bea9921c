package ai.bellalin.core

import org.json.JSONException
import org.json.JSONObject

internal object ResponseParser {

    /**
     * Null when the body is not a JSON object.
     */
    fun toJson(body: String?): JSONObject? {
        return try {
            JSONObject(body ?: return null)
        } catch (e: JSONException) {
            null
        }
    }
}
