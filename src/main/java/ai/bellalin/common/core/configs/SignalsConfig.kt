package ai.bellalin.common.core.configs

import ai.bellalin.common.utils.json.JSONConverter
import org.json.JSONObject

class SignalsConfig : Config(ConfigTypes.TYPE_SIGNALS) {
    /**
     * Reports the same ConfigTypes value passed to the Config constructor, as a string.
     */
    override val type: String
        get() = ConfigTypes.TYPE_SIGNALS.toString()

    var location = false

    var cell = false
    /**
     * Serialises through the one converter shared by all instances in the companion.
     */
    override fun toJson(): JSONObject? {
        return converter.toJSON(this)
    }

    companion object {
        val converter = JSONConverter<SignalsConfig>()
    }
}
