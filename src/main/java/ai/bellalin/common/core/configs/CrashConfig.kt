/*
 * Crash-reporting config with default values, converted to JSON by a shared JsonConverter and
 * accepted only when every check in isValid passes.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.core.JsonConverter
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import android.webkit.URLUtil
import org.json.JSONObject

class CrashConfig: Config(ConfigTypes.TYPE_CRASH) {

    var url                 : String                = ""
    var retryCount          : Int                   = 3
    var retryInterval       : Int                   = 10
    var ttl                 : Int                   = 259200
    var maxEvents           : Int                   = 50
    var processingInterval  : Int                   = 60
    var minBatch            : Int                   = 1
    var maxBatch            : Int                   = 2
    var enabled             : CrashConfig.Enabled?  = CrashConfig.Enabled()

    //region: converter
    companion object {
        // One converter is created with the companion and shared by every CrashConfig.
        val converter: JsonConverter<CrashConfig> = JsonConverter()
    }

    override fun toJson(): JSONObject? = converter.toJson(this, this::class.java)

    /**
     * Replaces the base check instead of calling it; retryCount may be zero, other counts and
     * intervals must be positive, and maxBatch may not fall below minBatch, so minBatch 1 with
     * maxBatch 2 passes while minBatch 3 with maxBatch 2 fails. The default empty url fails, so
     * the config is invalid until url is set.
     */
    override fun isValid(): Boolean {
        return  URLUtil.isValidUrl(url)         &&
                retryCount          >= 0        &&
                retryInterval       > 0         &&
                ttl                 > 0         &&
                maxEvents           > 0         &&
                processingInterval  > 0         &&
                minBatch            > 0         &&
                maxBatch            > 0         &&
                maxBatch            >= minBatch &&
                enabled             != null
    }

    /**
     * Returns the enum constant's name, "TYPE_CRASH", not its value "crash".
     */
    override fun getType() = ConfigTypes.TYPE_CRASH.toString()

    @KeepFieldsAndConstructors
    class Enabled {
        // Backticks are needed because catch is a Kotlin keyword.
        var `catch` : Boolean  = false
        var crash   : Boolean  = true
    }
}
