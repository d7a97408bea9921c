package ai.bellalin.core

import ai.bellalin.common.utils.Logger
import ai.bellalin.common.utils.PermissionUtils
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * Initializes and maintains the advertising identifier and the limited ad tracking flag.
 */
object AdvertisingIdHelper {
    private val TAG = AdvertisingIdHelper::class.java.simpleName

    const val NULL_CONTEXT_MESSAGE = "The context supplied is null, Please check if advertising id is valid."
    const val AD_ID_PERMISSION = "com.google.android.gms.permission.AD_ID"
    const val PERMISSION_REMOVED_MESSAGE = "AD_ID permission explicitly removed."
    const val FETCH_ERROR_MESSAGE = "SDK encountered an unexpected error in attempting to fetch the advertising ID"

    /**
     * Null until the first fetch that has a context. Each such fetch installs a fresh AdInfo, so a
     * failed lookup leaves default values rather than an earlier id.
     */
    var adInfo: AdInfo? = null

    /**
     * Fetches and logs the advertising ID.
     */
    fun initialize() {
        // The fetch must run before logAdId, which only reads adInfo. Neither step lets an
        // exception escape initialize.
        try {
            // Collects advertising identifier.
            fetchAdvertisingId()

            // Prints adv id info.
            logAdId()
        } catch (e: Exception) {
            Logger.iLog(TAG, "SDK encountered an unexpected error while initializing the UID " +
                    "helper component; ${e.message}")
        }
    }

    /**
     * Validates SDK context, adv identifier, and advertising feature status.
     *
     * @return an error describing the detected problem, or null
     */
    fun checkAdIdError(): Error? {
        // Check context
        val ctx: Context = SdkGlobals.helper.getAppContext() ?: return Error(NULL_CONTEXT_MESSAGE)

        // Check valid adv id presence
        val adId = adInfo?.id
        // The permission check only runs when an id was fetched. On Android 13+ without AD_ID, an
        // all-zero id is reported as the permission having been removed.
        if (adId != null) {
            // Check container application permission validity and imparities
            if (isAndroid13OrAbove() && !PermissionUtils.hasPermission(ctx, AD_ID_PERMISSION)) {
                // Highlight invalid adv id
                if (isZeroAdId(adId)) {
                    return Error(PERMISSION_REMOVED_MESSAGE)
                }
            }
        } else {
            return Error(FETCH_ERROR_MESSAGE)
        }

        return null
    }

    /**
     * Fetches the Android ID of the device.
     * @return the Android ID, null if unavailable, or an empty string without context or on error
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId() : String? {
        // With no context this returns "" instead of null, which separates it from a device
        // reporting no id. Otherwise the Secure setting is tried first and the System setting
        // second.
        val ctx = SdkGlobals.helper.getAppContext() ?: return ""
        try {
            return ctx.contentResolver.let {
                Settings.Secure.getString(it, Settings.Secure.ANDROID_ID)
                    ?: Settings.System.getString(it, Settings.System.ANDROID_ID)
            }
        } catch (e : Exception) {
            Logger.iLog(TAG, "SDK encountered unexpected error in getting the Platform Id; ", e)
        }

        return ""
    }

    /**
     * Delegate for gaining access to the value of the limited tracking parameter.
     * @return integer flag
     */
    fun getLimitAdTrackingFlag() : Int =
        adInfo?.limitAdTrackingFlag ?: 0

    /**
     * Prints the advertising ID information and relevant warnings if any
     */
    fun logAdId() {
        try {
            // Check adv id availability
            if (adInfo?.id != null) {
                // Print adv id
                Logger.log(Logger.InternalLogLevel.DEBUG, TAG, "Advertising Id is ${adInfo?.id}")

                // Check for possible errors
                val errorMessage = checkAdIdError()?.message
                    ?: run {
                        // Healthy adv id confirmed
                        Logger.iLog(TAG, "Advertising Id is valid.")

                        // This is a non-local return out of logAdId, allowed because run is
                        // inline. A valid id ends logging here.
                        return
                    }

                // Inform developer if 'AD_ID' permission is explicitly
                // removed from container application
                if (errorMessage.contains(PERMISSION_REMOVED_MESSAGE)) {
                    Logger.log(Logger.InternalLogLevel.WARNING, TAG, """Ad Monetization may have an impact due to the $errorMessage 
                                |Please acknowledge and proceed.""".trimMargin())
                } else {
                    // Any other error is logged as is
                    Logger.log(Logger.InternalLogLevel.WARNING, TAG, errorMessage)
                }
            } else {
                Logger.log(Logger.InternalLogLevel.ERROR, TAG, "SDK could not fetch the Advertising ID")
            }
        } catch (e: Exception) {
            Logger.iLog(TAG, "SDK encountered an unexpected error attempting to print the advertising ID; ${e.message}")
        }
    }

    /**
     * @return a boolean confirming the device system OS version ;  (Android 13 / Tiramisu - 0x21).
     */
    fun isAndroid13OrAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /**
     * Determines whether an advertising ID string is the reserved "zero" value
     * (8-4-4-4-12 format with all zeros), which indicates a removed or invalid ID.
     *
     * @param id the advertising ID string to check
     * @return true if the ID matches the zero-UUID pattern
     */
    fun isZeroAdId(id: String): Boolean {
        // Regex.matches needs the whole string to match, so only
        // "00000000-0000-0000-0000-000000000000" passes. Any other digit or any extra characters
        // fail.
        val regex = Regex("0{8}-0{4}-0{4}-0{4}-0{12}")

        return regex.matches(id)
    }

    /**
     * @return a boolean value showing the existence or non-existence of
     * the 'required advertising identifier' dependency
     */
    fun hasAdIdDependency(): Boolean {
        // Probing by name lets the SDK run without the identifier library. A direct call to
        // AdvertisingIdClient would throw NoClassDefFoundError, which is an Error and is not
        // caught by the catch blocks below.
        try {
            // Traverse runtime for relevant class presence
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            return true
        } catch (e: ClassNotFoundException) {
            Logger.iLog(TAG, "Exception occured in locating the helper class", e)
        } catch (e: Exception) {
            Logger.iLog(TAG, "Exception occured while checking for required dependencies", e)
        }

        return false
    }

    /**
     * Attempts to extract and assign the advertising ID and limited ad tracking
     * flag for the current device and application context.
     */
    fun fetchAdvertisingId() {
        try {
            // Check app context presence
            val ctx: Context = SdkGlobals.helper.getAppContext() ?: return

            // Prepare adv data object
            adInfo = AdInfo()

            // Check runtime immediate dependency presence
            if (!hasAdIdDependency()) {
                return
            }

            // getAdvertisingIdInfo blocks and throws if it is called on the main thread. The inner
            // catch keeps the fresh AdInfo with its defaults.
            try {
                // Fetch adv data
                val info = AdvertisingIdClient.getAdvertisingIdInfo(ctx)

                // Record advertising identifier
                adInfo!!.id = info.id

                // Set advertising feature status
                adInfo!!.limitAdTrackingFlag = if (info.isLimitAdTrackingEnabled) 1 else 0
            } catch (e: Exception) {
                Logger.iLog(TAG, "SDK encountered unexpected error in trying to set the advertising ID " +
                        e.message)
            }
        } catch (e: Exception) {
            Logger.iLog(TAG, "SDK encountered unexpected error in setting the advertising ID; " +
                    e.message)
        }
    }
}
