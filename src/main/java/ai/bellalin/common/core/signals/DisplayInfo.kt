/*
 * Reports the current screen orientation as an integer code and the screen size in
 * density-independent units. Both are derived from the default display of the application context
 * held in SdkUtils. With no context available, orientation defaults to PORTRAIT (1) and the
 * metrics to 0 by 0 at density 2.0.
 */
package ai.bellalin.common.core.signals

import ai.bellalin.common.core.utils.SdkUtils
import ai.bellalin.common.utils.Logger
import ai.bellalin.core.ScreenMetrics
import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.Surface
import android.view.WindowManager
import kotlin.math.roundToInt

object DisplayInfo {

    private val TAG = DisplayInfo::class.java.simpleName

    enum class Orientation(var key: Int) {
        PORTRAIT(1), REVERSE_PORTRAIT(2), LANDSCAPE(3), REVERSE_LANDSCAPE(4)
    }

    val orientation: Int
        @Suppress("DEPRECATION")
        get() {
            val applicationContext = SdkUtils.sApplicationContext
            var orientation: Orientation
            if (applicationContext != null) {
                val windowManager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val rotation = windowManager.getDefaultDisplay().getRotation()
                when (applicationContext.resources.configuration.orientation) {
                    // In portrait, rotation 180 or 270 is reported as REVERSE_PORTRAIT, and
                    // rotation 0 or 90 as PORTRAIT.
                    Configuration.ORIENTATION_PORTRAIT -> orientation = if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
                        Orientation.REVERSE_PORTRAIT
                    } else {
                        Orientation.PORTRAIT
                    }

                    // In landscape, rotation 0 or 90 is reported as LANDSCAPE and rotation 180 or
                    // 270 as REVERSE_LANDSCAPE.
                    Configuration.ORIENTATION_LANDSCAPE -> orientation = if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                        Orientation.LANDSCAPE
                    } else {
                        Orientation.REVERSE_LANDSCAPE
                    }

                    else -> {
                        // Any other configuration value, such as undefined or square, is logged
                        // and treated as PORTRAIT.
                        orientation = Orientation.PORTRAIT
                        Logger.iLog(TAG,
                            "UnHandled Orientation ( " + applicationContext.resources.configuration.orientation + " ) in getOrientation()")
                    }
                }
            } else {
                orientation = Orientation.PORTRAIT
            }
            // Callers receive the enum key, which is one of 1 to 4.
            return orientation.key
        }


    fun getDisplayProperties(): ScreenMetrics {
        val applicationContext = SdkUtils.sApplicationContext
        // Default result, returned unchanged when no application context is set.
        var displayProperties = ScreenMetrics(0, 0, 2.0f)
        if (applicationContext != null) {
            val disMetrics = DisplayMetrics()
            val windowManager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(disMetrics)

            val scaleFactor = disMetrics.density
            // Pixel sizes are divided by density and rounded; for example, 1080 by 2400 pixels at
            // density 2.75 gives 393 by 873.
            val x = (disMetrics.widthPixels / scaleFactor).roundToInt()
            val y = (disMetrics.heightPixels / scaleFactor).roundToInt()

            displayProperties = ScreenMetrics(x, y, scaleFactor)
        }
        return displayProperties
    }

}
