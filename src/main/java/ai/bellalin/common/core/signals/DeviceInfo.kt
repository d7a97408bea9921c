/*
 * Exposes device attributes read from Build and from the shared application context held in
 * SdkUtils: OS release, model, manufacturer, screen density, primary locale and the current
 * connection type as an integer code. Each context-based getter returns a default when SdkUtils
 * has no context yet: density 2.0, locale null, network UNKNOWN. Results read before the context
 * is set are therefore defaults rather than device values.
 */
package ai.bellalin.common.core.signals

import ai.bellalin.common.core.utils.SdkUtils
import ai.bellalin.common.utils.PermissionUtils
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale

object DeviceInfo {

    /**
     * The key is the value getNetworkInfo returns: -1 for unknown, 0 for Wi-Fi, and the generation
     * number for a cellular connection.
     */
    enum class NetworkType(var key: Int) {
        UNKNOWN(-1), WIFI(0), G2(2), G3(3), G4(4), G5(5)
    }

    val osVer: String
        get() = Build.VERSION.RELEASE

    val platform: String
        get() = "Android"

    val model: String
        get() = Build.MODEL

    val manufacturer: String
        get() = Build.MANUFACTURER

    fun getScreenDensity(): Float {
        val applicationContext = SdkUtils.sApplicationContext
        if (applicationContext != null) {
            return applicationContext.resources.displayMetrics.density
        }
        // Return a fall back value if density is not retrievable from the device.
        return 2.0f
    }

    fun getDeviceLocale(): Locale? {
        val applicationContext = SdkUtils.sApplicationContext
        if (applicationContext != null) {
            // From API 24 the configuration holds a locale list and its first entry is taken;
            // older levels read the single deprecated locale field.
            val locale: Locale = if (PermissionUtils.isApiLevelAtLeast(Build.VERSION_CODES.N)) {
                //N is 24 in api level
                applicationContext.resources.configuration.locales[0]
            } else {
                applicationContext.resources.configuration.locale
            }
            return locale
        }
        return null
    }

    fun getNetworkInfo(): Int {
        var networkTypeID = NetworkType.UNKNOWN
        val applicationContext = SdkUtils.sApplicationContext

        // Without ACCESS_NETWORK_STATE the connectivity query is skipped and the result stays
        // UNKNOWN (-1).
        if (applicationContext != null && PermissionUtils.hasPermission(applicationContext,
                android.Manifest.permission.ACCESS_NETWORK_STATE)) {
            val connectivityManager: ConnectivityManager? = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

            if (connectivityManager != null) {
                val wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

                // Wi-Fi is checked first, so a device connected to both Wi-Fi and mobile data
                // reports WIFI (0).
                if (wifi != null && wifi.isConnected) {
                    networkTypeID = NetworkType.WIFI
                } else {
                    val mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                    if (mobile != null && mobile.isConnected) {
                        // Maps the mobile subtype to a generation; for example, NETWORK_TYPE_HSPA
                        // gives G3 (3). Any subtype not listed here leaves the result at UNKNOWN
                        // (-1), even though mobile data is connected.
                        when (mobile.subtype) {
                            TelephonyManager.NETWORK_TYPE_LTE -> networkTypeID = NetworkType.G4 // 4G

                            TelephonyManager.NETWORK_TYPE_NR -> networkTypeID = NetworkType.G5

                            TelephonyManager.NETWORK_TYPE_CDMA,  // 2G
                            TelephonyManager.NETWORK_TYPE_EDGE,
                            TelephonyManager.NETWORK_TYPE_GPRS,
                            TelephonyManager.NETWORK_TYPE_1xRTT,
                            TelephonyManager.NETWORK_TYPE_IDEN -> networkTypeID = NetworkType.G2
                            TelephonyManager.NETWORK_TYPE_EVDO_0,  // 3G
                            TelephonyManager.NETWORK_TYPE_UMTS,
                            TelephonyManager.NETWORK_TYPE_EVDO_A,
                            TelephonyManager.NETWORK_TYPE_HSDPA,
                            TelephonyManager.NETWORK_TYPE_HSUPA,
                            TelephonyManager.NETWORK_TYPE_HSPA,
                            TelephonyManager.NETWORK_TYPE_EVDO_B,
                            TelephonyManager.NETWORK_TYPE_EHRPD,
                            TelephonyManager.NETWORK_TYPE_HSPAP -> networkTypeID = NetworkType.G3

                            else -> {}
                        }
                    }
                }
            }
        }
        return networkTypeID.key
    }
}
