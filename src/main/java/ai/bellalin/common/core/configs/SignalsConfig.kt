/*
 * Holds two flags, location and cell, for the signals config type, and turns itself into JSON
 * through one converter shared by all instances.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.core.JsonConverter
import org.json.JSONObject

class SignalsConfig : Config(ConfigTypes.TYPE_SIGNALS) {
    override fun getType(): String = ConfigTypes.TYPE_SIGNALS.toString()

    var location = false

    var cell = false
    override fun toJson(): JSONObject? {
        return converter.toJson(this, this::class.java)
    }

    companion object {
        val converter = JsonConverter<SignalsConfig>()
    }
}
