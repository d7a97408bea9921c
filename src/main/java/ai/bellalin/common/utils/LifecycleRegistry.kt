package ai.bellalin.common.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/**
 * Tells its listeners when the app comes to the foreground (its first activity starts) and goes
 * to the background (its last started activity stops).
 */
object LifecycleRegistry : Application.ActivityLifecycleCallbacks {

    interface LifecycleListener {
        fun onForegroundChanged(isAppInForeground: Boolean)
    }

    private val listeners = mutableListOf<LifecycleListener>()
    private var registered = false
    private var startedActivities = 0

    /**
     * The callbacks are registered on the Application once; each listener is added once.
     */
    @Synchronized
    fun register(context: Context?, listener: LifecycleListener) {
        val application = context?.applicationContext as? Application ?: return
        if (!registered) {
            application.registerActivityLifecycleCallbacks(this)
            registered = true
        }
        if (listener !in listeners) listeners.add(listener)
    }

    private fun notifyListeners(isAppInForeground: Boolean) {
        synchronized(this) { listeners.toList() }.forEach { it.onForegroundChanged(isAppInForeground) }
    }

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ == 0) notifyListeners(true)
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivities > 0 && --startedActivities == 0) notifyListeners(false)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
