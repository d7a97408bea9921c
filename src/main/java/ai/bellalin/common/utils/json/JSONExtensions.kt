/*
 * Copies every top-level key of another JSONObject into this one, replacing any value with the
 * same key, and returns the receiver.
 */
package ai.bellalin.common.utils.json

import org.json.JSONObject

fun JSONObject.copyFrom(other: JSONObject): JSONObject {
    other.keys().forEach {
        val value = other[it]
        this.put(it, value)
    }
    return this
}
