/*
 * Caches the app's package name, label and version, and whether the platform network security
 * policy allows cleartext traffic. The cleartext state is worked out once, when the object is
 * first used. The identity fields stay null until loadAppInfo runs with a Context. A failure there
 * is logged, and fields already set are kept.
 */
package ai.bellalin.core

import ai.bellalin.common.utils.Logger
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.NetworkSecurityPolicy

object AppInfo {
    private val TAG = AppInfo::class.java.simpleName

    /**
     * Evaluated once at object initialization, so later reads of cleartextStateCode return that
     * first result.
     */
    private val cleartextState = detectCleartextState()
    val cleartextStateCode: Int get() = cleartextState.code

    var packageName: String? = null
        private set
    var appLabel: String? = null
        private set
    var versionName: String? = null
        private set

    fun loadAppInfo(context: Context) {
        try {
            val packageManager = context.packageManager
            val applicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            packageName = applicationInfo.packageName
            appLabel = applicationInfo.loadLabel(packageManager).toString()
            val packageInfo = packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            var versionName: String? = null
            if (packageInfo != null) {
                versionName = packageInfo.versionName
                // An empty versionName falls back to the numeric version code: versionCode below
                // API 28, longVersionCode from API 28 on.
                if (versionName.isNullOrEmpty()) {
                    versionName = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        packageInfo.versionCode.toString() + ""
                    } else {
                        packageInfo.longVersionCode.toString() + ""
                    }
                }
            }
            // Only a non-empty value replaces the cached one, so an earlier version survives a
            // lookup that yields nothing.
            if (!versionName.isNullOrEmpty()) {
                this.versionName = versionName
            }
        } catch (e: Exception) {
            Logger.iLog(TAG, "Failed to fetch app info completely", e)
        }
    }

    private fun detectCleartextState(): CleartextState {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return if (NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted) {
                    CleartextState.STATE_PERMITTED
                } else {
                    CleartextState.STATE_NOT_PERMITTED
                }
            }
            // Below API 23 there is no NetworkSecurityPolicy to query, so cleartext is reported as
            // permitted.
            return CleartextState.STATE_PERMITTED
        } catch (ex: Exception) {
            Logger.iLog(TAG, "Exception while isClearTextTrafficPermitted", ex)
        }
        return CleartextState.STATE_UNKNOWN
    }

    @SuppressLint("NewApi")
    enum class CleartextState(var code: Int) {
        STATE_PERMITTED(0),
        STATE_NOT_PERMITTED(1),
        STATE_UNKNOWN(2)
    }
}
