/*
 * Holds process-wide SDK state in a singleton (app context, app id, cached user agent and an
 * initialized flag) and exposes it through one shared SdkHelper. Other classes, such as DeviceInfo
 * and BroadcastSender, read the context from here. setAppContext should therefore come first:
 * without a context, storeAppId keeps the id only in memory and getUserAgent returns an empty
 * string. The helper also launches suspend blocks on a background coroutine scope. It provides
 * small utilities for starting activities, registering lifecycle callbacks, reading assets and
 * obtaining the device user agent.
 */
package ai.bellalin.core

import ai.bellalin.common.utils.Logger
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.webkit.WebSettings
import androidx.annotation.RequiresApi
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object SdkGlobals {

    /** Singleton holding SDK-wide state (app id, context, user agent, etc.) */

    private val tag = SdkGlobals::class.java.simpleName

    /* General Constants */
    const val empty = ""
    /**
     * Store name passed to KeyValueStore.getInstance when storeAppId persists the app id.
     */
    private const val storePrefsName = "bellalin_store"
    const val appIdKey = "bellalin_app_id"
    /**
     * File name created inside noBackupFilesDir by getNoBackupFile.
     */
    private const val noBackupContentName = "bellalin_no_backup_content"

    /* SdkGlobals Members */
    private var appContext: Context? = null
    private var appId: String? = null
    /**
     * Set on the first getUserAgent call made while a context exists, and not reset here, so later
     * calls reuse it.
     */
    private var userAgent: String? = null
    /**
     * Starts as false, so isInitialized reports false before any setInitialized call.
     */
    private val initialized = AtomicBoolean(false)

    // Scope for running coroutines
    private val scope = CoroutineScope(Job() + Dispatchers.Default)

    val helper = SdkHelper()

    class SdkHelper {

        // Backed by an AtomicBoolean, so a value set on one thread is seen by reads on others.
        val isInitialized: Boolean
            get() = initialized.get()

        fun setInitialized(status: Boolean) {
            initialized.set(status)
        }

        fun getAppId() = appId

        // Unlike setAppId, this also persists the id under appIdKey, but only when an app context
        // is already set.
        fun storeAppId(appId: String) {
            SdkGlobals.appId = appId
            appContext?.let {
                KeyValueStore.getInstance(it, storePrefsName)
                    .putValue(SdkGlobals.appIdKey, appId)
            }
        }

        // Updates memory only; nothing is written to the store.
        fun setAppId(appId: String?) {
            SdkGlobals.appId = appId
        }

        fun getAppContext() = appContext

        fun setAppContext(context: Context?) {
            appContext = context
        }

        fun getUserAgent(): String {
            appContext?.let {
                // An empty result from fetchUserAgent is cached too, because "" is not null, so a
                // failed fetch is not retried. The !! below holds because the field was just
                // assigned a non-null String.
                if (userAgent == null) {
                    userAgent = fetchUserAgent(it)
                }
                return userAgent!!
            }

            // Without a context, an empty string is returned and nothing is cached.
            return empty
        }

        @RequiresApi(21)
        fun getNoBackupFile(context: Context) = File(
            context.noBackupFilesDir,
            noBackupContentName
        )

        /**
         * Run code asynchronously using coroutines
         */
        fun runBlock(block: suspend () -> Unit) {
            // Returns at once; the block runs later on Dispatchers.Default threads, so callers
            // must not assume it has finished.
            scope.launch { block() }
        }

        fun registerLifecycleCallbacks(
            context: Context,
            lifecycleCallbacks: Application.ActivityLifecycleCallbacks
        ) {
            // Non-Activity contexts are ignored and no callbacks are registered.
            if (context !is Activity) return
            context.application.registerActivityLifecycleCallbacks(
                lifecycleCallbacks
            )
        }

        fun startActivitySafely(context: Context, intent: Intent) {
            // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. It is
            // added to any flags already on the intent.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        fun readAssetFile(context: Context, fileName: String): String {
            val assetManager = context.assets
            val result = StringBuilder()
            try {
                val iStream =
                    InputStreamReader(assetManager.open(fileName))
                val reader =
                    BufferedReader(iStream)
                var line: String? = ""
                // Lines are appended without separators, so a three-line asset becomes one string.
                // On any exception, the message is logged and whatever was read so far is
                // returned, possibly empty.
                while (reader.readLine().also { line = it } != null) {
                    result.append(line)
                }
                iStream.close()
                reader.close()
            } catch (e: Exception) {
                Logger.iLog(tag, "Exception occurred while fetching file: ${e.message}")
            }

            return result.toString()
        }

        /**
         * Fetches the default user agent of the device, falling back to the
         * system-defined http.agent property when that fails.
         */
        fun fetchUserAgent(context: Context): String {
            // Starting from empty means that if both attempts below fail, the caller gets "".
            var userAgent = empty
            try {
                userAgent = getDefaultUserAgentInternal(context)
            } catch (e: Exception) {
                Logger.iLog(
                    tag,
                    "SDK encountered an unexpected error in getting user agent information; $e"
                )
                // Try alternate approach; Simply get it directly and continue to get data
                try {
                    // Fallback used when the WebSettings call throws; a missing http.agent
                    // property becomes an empty string.
                    userAgent = System.getProperty("http.agent") ?: empty
                    Logger.iLog(tag, "Using system-defined User Agent: $userAgent")
                } catch (e1: Exception) {
                    Logger.iLog(
                        tag,
                        "SDK encountered an unexpected error in getting property of http.agent $e1.message"
                    )
                }
            }
            return userAgent
        }

        fun getDefaultUserAgentInternal(context: Context): String {
            // Any exception thrown here propagates to fetchUserAgent, which catches it and falls
            // back to the http.agent property.
            return WebSettings.getDefaultUserAgent(context)
        }
    }
}
