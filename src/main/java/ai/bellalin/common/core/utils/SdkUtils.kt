/*
 * Static helpers for the SDK's shared state and storage. The app context and app id are not stored
 * here but delegated to SdkGlobals.helper, and saveAccountId also persists the id to the
 * SDK_INFO_PREF store once a context exists. getUserAgent resolves the WebView user agent once and
 * caches it, falling back to the http.agent system property. The SDK version and the DB-deletion
 * flag share a separate store file, and the cache helpers build and delete a directory under
 * filesDir.
 */
package ai.bellalin.common.core.utils

import ai.bellalin.common.FileManager
import ai.bellalin.common.core.storage.KeyValueStore
import ai.bellalin.common.utils.Logger
import ai.bellalin.core.SdkGlobals
import android.app.Activity
import android.app.Application
import android.content.Context
import android.webkit.WebSettings
import androidx.annotation.VisibleForTesting
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The private constructor prevents instances, so every member is reached through the companion
 * object.
 */
class SdkUtils private constructor() {

    companion object {

        private val TAG = SdkUtils::class.java.simpleName

        private const val DEFAULT_USER_AGENT = ""
        private const val SDK_INFO_PREF = "bellalin_store"
        private const val SDK_APP_ID = "bellalin_app_id"

        private const val CACHE_DIR_NAME = "bellalin_cached_content"
        private const val SHARED_PREF_FILE_FOR_SDK_VERSION = "bellalin_sdk_version_store"
        private const val PREF_KEY_SDK_VERSION = "sdk_version"
        private const val PREF_KEY_DB_DELETION_FAILED = "db_deletion_failed"

        var sApplicationContext: Context?
            get() = SdkGlobals.helper.getAppContext()
            set(value) = SdkGlobals.helper.setAppContext(value)
        var sAppId: String?
            get() = SdkGlobals.helper.getAppId()
            set(value) = SdkGlobals.helper.setAppId(value)

        private val sIsAppInForeground = AtomicBoolean(false)

        private var sWebViewUserAgent: String? = null

        /**
         * Tries WebSettings first; if that throws, reads the http.agent property, and if that also
         * throws, returns DEFAULT_USER_AGENT unchanged.
         */
        private fun getDefaultUserAgent(context: Context): String {
            var defaultUserAgent: String = DEFAULT_USER_AGENT

            try {
                return getDefaultUserAgentInternal(context)
            } catch (e: Exception) {
                Logger.iLog(TAG, "SDK encountered an unexpected error in getting user agent information; $e")
            }

            try {
                defaultUserAgent = System.getProperty("http.agent").orEmpty()
                Logger.iLog(TAG, "Using system-defined User Agent: $defaultUserAgent")
            } catch (e: Exception) {
                Logger.iLog(TAG, "SDK encountered an unexpected error in getting property of http.agent $e.message")
            }

            return defaultUserAgent
        }

        private fun getDefaultUserAgentInternal(context: Context): String {
            return WebSettings.getDefaultUserAgent(context)
        }

        fun saveAccountId(appId: String) {
            sAppId = appId
            // Without an app context the id is only kept in SdkGlobals.helper and is not written
            // to storage.
            sApplicationContext?.run {
                KeyValueStore.getInstance(this, SDK_INFO_PREF).put(SDK_APP_ID, appId)
            }
        }

        fun setAppStatus(status: Boolean) {
            sIsAppInForeground.set(status)
        }

        fun registerLifecycleCallbacksInternal(context: Context, lifecycleCallbacks: Application.ActivityLifecycleCallbacks) {
            // Only an Activity exposes its Application here; any other context returns without
            // registering the callbacks.
            if (context !is Activity) {
                return
            }

            context.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        }

        fun getUserAgent(): String {
            val applicationContext = sApplicationContext
            return if (applicationContext != null) {
                // The agent is computed on the first call that has a context and then reused for
                // the rest of the process. Nothing synchronizes this, so concurrent first calls
                // may each compute it.
                if (sWebViewUserAgent == null) {
                    sWebViewUserAgent = getDefaultUserAgent(applicationContext)
                }
                sWebViewUserAgent as String
            } else {
                // Nothing is cached on this path, so a call made after the context is set still
                // resolves the real agent.
                DEFAULT_USER_AGENT
            }
        }

        /**
         * Retrieves the SDK version stored in the [KeyValueStore].
         * @param context Application Context.
         */
        fun getStoredSdkVersion(context: Context): String? {
            return try {
                val keyValueStore = KeyValueStore.getInstance(context,
                        SHARED_PREF_FILE_FOR_SDK_VERSION)
                // The contains check makes a missing key return null instead of the get default,
                // and any store failure is logged and also returns null.
                if (!keyValueStore.contains(PREF_KEY_SDK_VERSION)) {
                    null
                } else keyValueStore.get(PREF_KEY_SDK_VERSION, "") as String
            } catch (exception: Exception) {
                Logger.eLog(TAG, "Exception occurred while getting SDK Version. $exception")
                null
            }
        }

        /**
         * Stores the SDK version in the [KeyValueStore].
         * @param context Application Context.
         */
        fun updateStoredSdkVersion(context: Context, sdkVersion: String) {
            KeyValueStore.getInstance(context,
                    SHARED_PREF_FILE_FOR_SDK_VERSION).put(PREF_KEY_SDK_VERSION, sdkVersion)
        }

        /**
         * Clears sdk version pref.
         *
         * @param context Application Context.
         */
        @VisibleForTesting
        fun clearSdkInfoPref(context: Context) {
            // Clears the whole version store file, which also erases the db_deletion_failed flag
            // written by updateDbDeletionFailed.
            KeyValueStore.getInstance(context, SHARED_PREF_FILE_FOR_SDK_VERSION).clearAll()
        }

        /**
         * Saves whether DB deletion failed.
         */
        fun updateDbDeletionFailed(context: Context, dbDeletionFailed: Boolean) {
            KeyValueStore.getInstance(context, SHARED_PREF_FILE_FOR_SDK_VERSION).put(PREF_KEY_DB_DELETION_FAILED, dbDeletionFailed)
        }

        /**
         * Function to get File directory for Caching
         *
         * @param context
         */
        fun getCacheDirectory(context: Context): File {
            // Only builds the path; the directory is not created here.
            return File(context.filesDir, CACHE_DIR_NAME)
        }

        /**
         * Function to Clear Cache
         *
         * @param root
         * @param subDirectory
         */
        fun clearCacheDirectory(root: File, subDirectory: String?) {
            // A null, empty or whitespace-only subDirectory deletes all of root. Otherwise only
            // the child is deleted: with subDirectory "ads", only root/ads is removed. The
            // untrimmed name is used for the path.
            if (subDirectory==null || subDirectory.trim().isEmpty()) {
                // delete the complete directory
                FileManager.deleteDirectory(root)
            } else {
                val unitCacheDirectory = File(root, subDirectory)
                FileManager.deleteDirectory(unitCacheDirectory)
            }
        }
    }
}
