/*
 * Holds the root configuration: SDK status, retry policy, endpoint URL and id flags. Every section
 * has a default, so a fresh instance is usable before any JSON arrives. Validity adds checks on
 * top of the base expiry check.
 */
package ai.bellalin.common.configs

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConfigType
import ai.bellalin.core.JsonConverter
import android.webkit.URLUtil
import androidx.annotation.VisibleForTesting
import org.json.JSONObject

@KeepFieldsAndConstructors
@VisibleForTesting
class RootConfig(defaultUrl: String?) : Config(ConfigType.TYPE_ROOT) {

    var sdk: Sdk? = Sdk()
    var retry: Retry? = Retry()
    var url: String? = defaultUrl
    val ids: IdParams? = IdParams()
    var fetchMediationConfigOnStart: Boolean? = true

    companion object {

        @VisibleForTesting
        private var mockUrl: String? = null

        /**
         * create an instance of [JsonConverter] for [RootConfig].
         */
        fun createConverter(): JsonConverter<RootConfig> = JsonConverter()

        fun setMockUrl(url: String?) {
            mockUrl = url
        }

        fun getMockUrl(): String? {
            return mockUrl
        }
    }

    /**
     * Returns true only when expiry is positive, every section is non-null, url passes
     * URLUtil.isValidUrl, and retry count and interval are not negative. For example, a default
     * instance with a null defaultUrl fails the URL check.
     */
    override fun isValid(): Boolean {
        if (!super.isValid()) return false
        // Retry is copied to a local so the mutable property can be smart-cast after the null
        // check.
        val localRetry = retry
        return !(sdk == null || localRetry == null || ids == null || !URLUtil.isValidUrl(url)
                || localRetry.count < 0 || localRetry.interval < 0)
    }

    override fun toJson(): JSONObject? {
        // A new converter is built on each call, unlike SignalsConfig, which reuses a single one.
        return createConverter().toJson(this, this::class.java)
    }

    override fun getType(): String {
        return ConfigType.TYPE_ROOT.value
    }

    fun disableSDK(): Boolean {
        // A null sdk counts as not disabled.
        return sdk?.disabled ?: false
    }

    @KeepFieldsAndConstructors
    class IdParams {
        var o1: Boolean = true
        var um5: Boolean = true
        var gpid: Boolean = true
    }

    @KeepFieldsAndConstructors
    class Retry {
        var count: Int = 2
        var interval: Int = 10 * 1000
    }

    @KeepFieldsAndConstructors
    class Sdk {
        var latest: String = ""
        var disabled: Boolean = false
    }
}
