/*
 * Root config with SDK state, retry settings, a URL seeded from the constructor, and id flags.
 * isValid first applies the base Config check, then requires sdk, retry and ids to be present, a
 * valid url and non-negative retry values; disableSDK reports the sdk disabled flag.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.core.JsonConverter
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import android.webkit.URLUtil
import androidx.annotation.VisibleForTesting
import org.json.JSONObject

@KeepFieldsAndConstructors
@VisibleForTesting
class RootConfig(defaultUrl: String?): Config(ConfigTypes.TYPE_ROOT) {

    var sdk             : RootConfig.Sdk?      = RootConfig.Sdk()
    var retry           : RootConfig.Retry?    = RootConfig.Retry()
    var url             : String?               = defaultUrl
    var ids             : RootConfig.IdParams? = RootConfig.IdParams()
        /**
         * Only this class can replace ids, but outside code can still change the fields of the
         * object it holds.
         */
        private set

    /**
     * A null sdk counts as not disabled.
     */
    fun disableSDK(): Boolean = sdk?.disabled == true

    //region: converter
    companion object {
        /**
         * Unlike CrashConfig, this getter builds a new JsonConverter on every access.
         */
        val converter: JsonConverter<RootConfig>
            get() = JsonConverter()
        @VisibleForTesting
        var mockUrl: String? = null
    }

    override fun isValid(): Boolean {

        if (!super.isValid())
            return false

        // Copied to a local so the smart cast to non-null holds for the mutable property in the
        // check below.
        val retryConf  = retry

        // URLUtil.isValidUrl rejects null, so a RootConfig built with a null defaultUrl is invalid
        // until url is set.
        return if(sdk != null && retryConf != null  && ids != null && URLUtil.isValidUrl(url)) {
            retryConf.count >= 0 && retryConf.interval >= 0
        } else false
    }

    override fun toJson(): JSONObject? = converter.toJson(this, this::class.java)

    /**
     * Returns the enum name "TYPE_ROOT", not its value "root".
     */
    override fun getType() = ConfigTypes.TYPE_ROOT.toString()

    @KeepFieldsAndConstructors
    class Sdk {
        var latest      : String    = ""
        var disabled    : Boolean   = false
    }

    @KeepFieldsAndConstructors
    class Retry {
        var count       : Int       = 2
        var interval    : Int       = 60*1000
    }

    @KeepFieldsAndConstructors
    class IdParams {
        var o1          : Boolean   = true
        var um5         : Boolean   = true
        var gpid        : Boolean   = true
    }
}
