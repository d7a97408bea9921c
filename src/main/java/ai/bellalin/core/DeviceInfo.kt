/*
 * Reports device and platform details: OS release, model, maker, hardware, Android ID, screen
 * density and width, locale and the current network generation. Build fields are read directly.
 * Display, locale and network values need the app context from SdkGlobals and fall back to fixed
 * defaults when it is unset: density 2.0, width 0, a null locale and UNKNOWN (-1) for the
 * connection. connectionType checks the network-state permission, prefers Wi-Fi over mobile, and
 * maps mobile subtypes to a generation code.
 */
package ai.bellalin.core

import ai.bellalin.common.utils.PermissionUtils
import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.Locale

object DeviceInfo {

    /** Provides static device info like OS, model, etc. */

    enum class ConnectionType(var key: Int) {
        UNKNOWN(-1),
        WIFI(0),
        G2(2),
        G3(3),
        G4(4),
        G5(5)
    }

    /*
       Gets the release version of the Android OS.
    */
    val osVersion: String
        get() = Build.VERSION.RELEASE

    val isKitKatOrLater: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT

    /**
     * Uses the content resolver of the passed context, not the app context stored in SdkGlobals.
     */
    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    /*
       Gets the model name of the device.
     */
    val model: String
        get() = Build.MODEL

    /*
       Gets the manufacture name of the device.
    */
    val manufacturer: String
        get() = Build.MANUFACTURER

    /*
       Gets the hardware name of the device.
    */
    val hardware: String
        get() = Build.HARDWARE

    val density: Float
        get() {
            SdkGlobals.helper.getAppContext()?.let {
                return it.resources.displayMetrics.density
            }
            // Fallback used only when SdkGlobals has no app context yet.
            return 2.0f
        }

    val screenWidth: Int
        get() {
            SdkGlobals.helper.getAppContext()?.let {
                return it.resources.displayMetrics.widthPixels
            }
            // Returns 0 when no app context is set, so callers should not divide by this value
            // without checking.
            return 0
        }

    val locale: Locale?
        get() {
            SdkGlobals.helper.getAppContext()?.let {
                // On API 24 and later, the first entry of the preferred-locale list is used; older
                // versions read the single configuration locale field.
                return if (PermissionUtils.isApiLevelAtLeast(Build.VERSION_CODES.N)) {
                    it.resources.configuration.locales[0]
                } else {
                    it.resources.configuration.locale
                }
            }
            return null
        }

    /*
       Gets the network type for the current connection.
    */
    val connectionType: Int
        get() {
            var retValue = ConnectionType.UNKNOWN

            SdkGlobals.helper.getAppContext()?.let { context ->
                val connManager: ConnectivityManager?

                /*
                   Get the network type based on the permission.
                */
                if (!PermissionUtils.hasPermission(
                        context,
                        Manifest.permission.ACCESS_NETWORK_STATE
                    )
                ) {
                    // Without ACCESS_NETWORK_STATE, UNKNOWN (-1) is returned before
                    // ConnectivityManager is queried.
                    return retValue.key
                }

                connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                        as? ConnectivityManager

                connManager?.let {
                    // Wi-Fi is checked first, so a device connected to both Wi-Fi and LTE reports
                    // WIFI (0).
                    it.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.let {
                        if (it.isConnected) {
                            return ConnectionType.WIFI.key
                        }
                    }

                    it.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.let {
                        if (it.isConnected) {
                            // Example: a connected mobile network with subtype NETWORK_TYPE_LTE
                            // yields G4, returned as 4. A subtype not listed here keeps UNKNOWN
                            // and returns -1.
                            retValue = when (it.subtype) {
                                TelephonyManager.NETWORK_TYPE_1xRTT,
                                TelephonyManager.NETWORK_TYPE_CDMA,
                                TelephonyManager.NETWORK_TYPE_EDGE,
                                TelephonyManager.NETWORK_TYPE_GPRS,
                                TelephonyManager.NETWORK_TYPE_IDEN -> ConnectionType.G2

                                TelephonyManager.NETWORK_TYPE_UMTS,
                                TelephonyManager.NETWORK_TYPE_EVDO_0,
                                TelephonyManager.NETWORK_TYPE_EVDO_A,
                                TelephonyManager.NETWORK_TYPE_EVDO_B,
                                TelephonyManager.NETWORK_TYPE_HSDPA,
                                TelephonyManager.NETWORK_TYPE_HSPA,
                                TelephonyManager.NETWORK_TYPE_EHRPD,
                                TelephonyManager.NETWORK_TYPE_HSUPA,
                                TelephonyManager.NETWORK_TYPE_HSPAP -> ConnectionType.G3

                                TelephonyManager.NETWORK_TYPE_LTE -> ConnectionType.G4

                                TelephonyManager.NETWORK_TYPE_NR -> ConnectionType.G5

                                else -> retValue
                            }
                            return retValue.key
                        }
                    }
                }
            }
            // Reached when there is no context, no ConnectivityManager, or neither Wi-Fi nor
            // mobile is connected.
            return retValue.key
        }
}
