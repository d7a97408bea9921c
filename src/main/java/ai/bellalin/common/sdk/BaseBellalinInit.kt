/*
 * Checks whether SDK startup may proceed, and lets callers set consent, location, extras, PPID and
 * log level. All of these settings live in the process-wide UserDataStore and Logger rather than
 * on the instance, so every instance reads and writes the same values. processInit stores the
 * build type first, then checks the OS version and then the app id, and stops at the first
 * failure. Concrete subclasses supply initialize, SDKVersion and isSDKInitialized.
 */
package ai.bellalin.common.sdk

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.common.utils.Logger
import ai.bellalin.common.utils.PermissionUtils
import ai.bellalin.core.DeviceInfo
import ai.bellalin.core.UserDataStore
import ai.bellalin.sdk.BellalinSdkConfiguration
import ai.bellalin.sdk.BellalinSdkInitializationListener
import android.content.Context
import android.location.Location
import org.json.JSONObject

abstract class BaseBellalinInit {

    abstract fun initialize(
        configuration: BellalinSdkConfiguration,
        sdkInitializationListener: BellalinSdkInitializationListener?
    )

    /**
     * Returns true only when both checks pass. A failure is logged and sent to the listener, if
     * one is given; with a null listener the false return is the only signal to the caller.
     */
    fun processInit(
        configuration: BellalinSdkConfiguration,
        sdkInitializationListener: BellalinSdkInitializationListener?
    ) : Boolean {
        // This runs before the checks, so the build type is kept even when startup is rejected.
        UserDataStore.buildType = configuration.buildType
        // The OS check comes first, so an old device with an empty appId reports only
        // OSNotSupported.
        if (!DeviceInfo.isKitKatOrLater) {
            val mesError = BellalinAdRequestStatus.OSNotSupported.message
            Logger.log(Logger.InternalLogLevel.ERROR, Logger.PUBLISHER_FACING_LOGS_TAG,mesError)
            // The Error object is handed to onComplete as a value and is never thrown.
            sdkInitializationListener?.onComplete(Error(mesError))
            return false
        }
        if (configuration.appId.isEmpty()) {
            val mesError = BellalinAdRequestStatus.InvalidAppId.message
            Logger.log(Logger.InternalLogLevel.ERROR, Logger.PUBLISHER_FACING_LOGS_TAG,mesError)
            sdkInitializationListener?.onComplete(Error(mesError))
            return false
        }
        return true
    }

    /**
     * The codes are explicit values, MALE 1 and FEMALE 2, and do not follow the declaration order.
     */
    enum class GENDER(val value: Int) {
        FEMALE(2), MALE(1)
    }

    enum class LogLevel {
        NONE, ERROR, DEBUG,WARNING
    }

    enum class BellalinBuildType(val value: Int) {
        ROW(1), CN(2)
    }

    abstract val SDKVersion: String
    abstract val isSDKInitialized: Boolean

    /**
     * Pass the current consent status in the object.
     *
     * @deprecated This API is going to be removed soon. Please use BellalinSdk.setConsent(consent)
     */

    @Deprecated("This API is going to be removed soon.                 \n                |Please use BellalinSdk.setConsent(consent)",ReplaceWith("BellalinSdk.setConsent(consentObject)", "ai.bellalin.sdk.BellalinSdk") ,
        DeprecationLevel.WARNING)
    /**
     * This writes the same store as the consent setter, so whichever call comes last wins.
     */
    fun updateGDPRConsent(consentObject: JSONObject?) {
        UserDataStore.gdprInfo = consentObject
    }

    @Deprecated("use BellalinConstants.CONSENT_GDPR_PUB instead.",
        replaceWith = ReplaceWith("BellalinConstants.CONSENT_GDPR_PUB",
            "ai.bellalin.sdk.BellalinConstants")
    ) val MES_GDPR_CONSENT_AVAILABLE: String = "gdpr_consent_available"

    @Deprecated("use BellalinConstants.CONSENT_GDPR_CONSENT instead.",
        replaceWith = ReplaceWith("BellalinConstants.CONSENT_GDPR_CONSENT",
            "ai.bellalin.sdk.BellalinConstants")
    ) val MES_GDPR_CONSENT_IAB: String = "gdpr_consent"

    @Deprecated("use BellalinConstants.CONSENT_GDPR instead.",
        replaceWith = ReplaceWith("BellalinConstants.CONSENT_GDPR",
            "ai.bellalin.sdk.BellalinConstants")
    ) val MES_GDPR_CONSENT_GDPR_APPLIES: String = "gdpr"

    /**
     * The property has no backing field, so reads see whatever updateGDPRConsent or another
     * instance last stored.
     */
    var consent: JSONObject?
        get() = UserDataStore.gdprInfo
        set(value) {
            UserDataStore.gdprInfo = value
        }

    fun setLocation(location: Location?) {
        UserDataStore.location = location
    }

    /**
     * Maps each public level to the matching Logger byte level. Logger lets a message through when
     * the set level is at least the message's level.
     */
    fun setLogLevel(logLevel: LogLevel) {
        when (logLevel) {
            LogLevel.NONE -> Logger.setLogLevel(Logger.InternalLogLevel.NONE)
            LogLevel.ERROR -> Logger.setLogLevel(Logger.InternalLogLevel.ERROR)
            LogLevel.WARNING -> Logger.setLogLevel(Logger.InternalLogLevel.WARNING)
            LogLevel.DEBUG -> Logger.setLogLevel(Logger.InternalLogLevel.DEBUG)
        }
    }

    fun cleanUserInfo() {
        UserDataStore.clear()
    }

    var extras: JSONObject?
        get() = UserDataStore.extras
        set(value) {
            UserDataStore.extras = value
        }

    var PPID: String?
        get() = UserDataStore.ppid
        set(value) {
            UserDataStore.ppid = value
        }

    /**
     * INTERNET and ACCESS_NETWORK_STATE are always listed without being checked; only the passed
     * permissions are tested. For example, one granted permission gives a header plus three lines.
     * The output is logged at DEBUG, so it appears only when the log level is DEBUG.
     */
    fun printGrantedPermissions(context: Context, permissions: Array<String>) {
        val grantedPermissions = StringBuilder("Permissions granted to SDK are :")
        grantedPermissions.append("\nandroid.permission.INTERNET")
        grantedPermissions.append("\nandroid.permission.ACCESS_NETWORK_STATE")
        for (permission in permissions) {
            if (PermissionUtils.hasPermission(context, permission)) {
                grantedPermissions.append("\n").append(permission)
            }
        }
        Logger.log(Logger.InternalLogLevel.DEBUG,Logger.PUBLISHER_FACING_LOGS_TAG,grantedPermissions.toString())
    }
}
