/*
 * Answers runtime checks on permissions and the device API level. A failed permission lookup is
 * logged and counts as not granted rather than throwing.
 */
package ai.bellalin.common.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

internal object PermissionUtils {

    private val TAG: String = PermissionUtils::class.java.simpleName

    fun hasPermission(context: Context, permission: String): Boolean =
        try {
            // checkCallingOrSelfPermission grants if either the calling process or this app holds
            // the permission.
            context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        } catch (e: Exception) {
            Logger.iLog(
                TAG,
                "Exception occurred while checking for permission $permission",
                e
            )
            false
        }

    /**
     * For example, isApiLevelAtLeast(24) is true on API 24 and on every newer level.
     */
    fun isApiLevelAtLeast(versionCode: Int): Boolean {
        return Build.VERSION.SDK_INT >= versionCode
    }
}
