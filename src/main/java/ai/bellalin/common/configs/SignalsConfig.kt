/*
 * Holds the signal-collection flags, which are both off by default, under the signals config type.
 * It serializes through a single JsonConverter that is shared by the companion and every instance.
 */
package ai.bellalin.common.configs

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConfigType
import ai.bellalin.core.JsonConverter
import org.json.JSONObject

@KeepFieldsAndConstructors
class SignalsConfig : Config(ConfigType.TYPE_SIGNALS) {

    var location: Boolean = false
    var cell: Boolean = false

    companion object {
        /**
         * This converter is created once, so createConverter() returns the same instance on every
         * call.
         */
        private val converter = JsonConverter<SignalsConfig>()

        fun createConverter() = converter
    }

    override fun toJson(): JSONObject? {
        return converter.toJson(this, this::class.java)
    }

    override fun getType(): String {
        return ConfigType.TYPE_SIGNALS.value
    }
}
