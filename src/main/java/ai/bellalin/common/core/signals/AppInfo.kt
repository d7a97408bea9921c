/*
 * Collects static facts about the host app: its package name, display label and version string,
 * plus whether the platform network security policy allows cleartext traffic. The cleartext state
 * is computed once, when the object is first initialized, and is exposed as an integer code. The
 * app fields stay null until createAppInfoMap is called with a context.
 */
package ai.bellalin.common.core.signals

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.NetworkSecurityPolicy

object AppInfo {

    private val TAG = AppInfo::class.java.simpleName

    /**
     * Evaluated once, during object initialization; getClearTextPermittedValue only returns this
     * cached result.
     */
    private val sIsCleartextTrafficPermitted = isClearTextTrafficPermitted()

    @SuppressLint("NewApi")
    enum class ClearTextTrafficPermitted(var clearText: Int) {
        STATE_PERMITTED(0), STATE_NOT_PERMITTED(1), STATE_UNKNOWN(2)
    }

    var sAppPackageName: String? = null
        private set
    var sAppDisplayName: String? = null
        private set
    var sAppVerNum: String? = null
        private set
    fun createAppInfoMap(context: Context) {
        // Any exception stops the fill part-way: fields assigned before the failure keep their new
        // values, and the later ones keep whatever they held before.
        try {
            val packageManager = context.packageManager
            val ai = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            sAppPackageName = ai.packageName
            sAppDisplayName = ai.loadLabel(packageManager).toString()

            //App version
            val packageInfo = packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            // Prefers versionName. When it is null or empty, the integer version code is used
            // instead: versionCode before API 28, longVersionCode from 28 on. For example, an
            // empty name with code 42 gives "42".
            val verName: String? = if (packageInfo == null) null else {
                val verName = packageInfo.versionName
                if (!verName.isNullOrEmpty()) verName else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) packageInfo.versionCode.toString() + "" else packageInfo.longVersionCode.toString() + ""
            }
            if (!verName.isNullOrEmpty()) {
                sAppVerNum = verName
            }
        } catch (_: Exception) {
        }
    }

    private fun isClearTextTrafficPermitted(): ClearTextTrafficPermitted {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return if (NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted) {
                    ClearTextTrafficPermitted.STATE_PERMITTED
                } else {
                    ClearTextTrafficPermitted.STATE_NOT_PERMITTED
                }
            }
            // Before API 23 there is no policy to query, so cleartext is reported as permitted.
            ClearTextTrafficPermitted.STATE_PERMITTED
        } catch (e: Exception) {
            ClearTextTrafficPermitted.STATE_UNKNOWN
        }
    }

    fun getClearTextPermittedValue(): Int {
        return sIsCleartextTrafficPermitted.clearText
    }
}
