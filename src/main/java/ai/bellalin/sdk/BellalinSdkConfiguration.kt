/*
 * Collects an app context, an app id, optional consent JSON and a build type through the nested
 * Builder, whose build() creates the configuration. The private constructor leaves the Builder as
 * the only way to create one from outside this file. Consent and build type stay mutable vars
 * after building.
 */
package ai.bellalin.sdk

import ai.bellalin.common.sdk.BaseBellalinInit
import android.content.Context
import kotlin.DeprecationLevel
import org.json.JSONObject

class BellalinSdkConfiguration private constructor(
  val context: Context,
  val appId: String,
  var consent: JSONObject? = null,
  var buildType: BaseBellalinInit.BellalinBuildType
) {
  class Builder(private val mContext: Context, private val mAppId: String) {
    private var consent: JSONObject? = null
    /**
     * Kept when setBuildType is never called.
     */
    private var buildType: BaseBellalinInit.BellalinBuildType = BaseBellalinInit.BellalinBuildType.ROW

    /**
     * Sets the consent information, given as a JSONObject.
     */
    @Deprecated(
      "This API is going to be removed soon.                 \n " +
        "               |Please use BellalinSdk.setConsent(consent)",
      level = DeprecationLevel.WARNING
    )
    fun setConsent(consent: JSONObject?) =
      apply { this.consent = consent }

    /**
     * Sets the [BaseBellalinInit.BellalinBuildType]; defaults to [BaseBellalinInit.BellalinBuildType.ROW].
     */
    @Deprecated(
      "This API is going to be removed soon.",
      level = DeprecationLevel.WARNING
    )
    fun setBuildType(buildType: BaseBellalinInit.BellalinBuildType) =
      apply { this.buildType = buildType }

    fun build(): BellalinSdkConfiguration {
      // Trims the app id, so " abc " is stored as "abc". Consent stays null unless setConsent was
      // called.
      return BellalinSdkConfiguration(mContext, mAppId.trim(), consent, buildType)
    }
  }
}
