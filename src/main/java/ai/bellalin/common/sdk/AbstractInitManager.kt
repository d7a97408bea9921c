/*
 * Runs the SDK start-up and keeps its components in step with app visibility. initSDK records
 * consent and the application context, registers a foreground/background listener once, then on an
 * IO coroutine wipes prefs, database and cache when the stored SDK/version string differs, saves
 * the account id and awaits the subclass's initPrimaryComponents before starting geo tracking. The
 * nested listener starts both groups again when the app comes to the foreground and stops them
 * when it leaves. Subclasses supply the version string, the real start/stop work and the required
 * config types, and the publisher listener is answered on the main dispatcher.
 */
package ai.bellalin.common.sdk

import ai.bellalin.common.FileManager
import ai.bellalin.common.core.configs.AbstractConfigManager
import ai.bellalin.common.core.configs.ConfigTypes
import ai.bellalin.common.core.signals.AppInfo
import ai.bellalin.common.core.signals.GeoInfo
import ai.bellalin.common.core.utils.SdkUtils
import ai.bellalin.common.utils.LifecycleRegistry
import ai.bellalin.common.utils.Logger
import ai.bellalin.common.utils.SessionUtils
import ai.bellalin.common.utils.StrictModePolicy
import ai.bellalin.common.utils.info.PublisherProvidedInfo
import ai.bellalin.core.AdvertisingIdHelper
import ai.bellalin.core.UserDataStore
import ai.bellalin.sdk.BellalinSdkConfiguration
import ai.bellalin.sdk.BellalinSdkInitializationListener
import android.content.Context
import androidx.annotation.VisibleForTesting
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

abstract class AbstractInitManager {
    companion object {
        private val TAG: String = AbstractInitManager::class.java.simpleName
    }

    /**
     * A plain Job: an uncaught exception in any launched block cancels it, and after that no
     * coroutine launched from this scope runs.
     */
    private val job: CompletableJob = Job()
    private val scope = CoroutineScope(job + Dispatchers.IO)

    @VisibleForTesting
    var isInitialized = false

    @VisibleForTesting
    var isPrimaryComponentStarted = false

    @VisibleForTesting
    var isSecondaryComponentStarted = false

    private var focusChangeListener: LifecycleRegistry.LifecycleListener? = null


    /**
     * Synchronized because both initSDK's coroutine and the listener's async block call this on IO
     * threads; the lock keeps GeoInfo.start to one call until deinitComponents clears the flag.
     */
    @Synchronized
    internal fun initSecondaryComponents() {
        if (isSecondaryComponentStarted.not()) {
            GeoInfo.start()
            isSecondaryComponentStarted = true
        }
    }

    /**
     * Leaves isSecondaryComponentStarted unchanged; deinitComponents resets it.
     */
    private fun stopSecondaryComponents() {
        GeoInfo.stop()
    }


    abstract fun getSdkAndVersion(): String

    private fun getPrefsList(): ArrayList<String> {
        return arrayListOf(AbstractConfigManager.CONFIG_SHARED_PREF)
    }


    /**
     * The null check keeps a second initSDK call, such as a retry after a failed start, from
     * registering a second listener.
     */
    private fun registerAppStatusCallback(context: Context) {
        if (focusChangeListener == null) {
            focusChangeListener = AppFocusChangeListener(scope, this)
            LifecycleRegistry.register(context, focusChangeListener!!)
        }

    }


    /**
     * A null reason means success, so the listener gets onComplete(null). The callback is posted
     * to Main, but the log runs at once on the calling thread, so the log line usually comes
     * before the callback.
     */
    private fun provideCallback(listener: BellalinSdkInitializationListener?, reason: String? = null) {
        scope.launch(Dispatchers.Main) {
            val error = reason?.let { Error(it) }
            listener?.onComplete(error)
        }
        if (reason != null) {
            Logger.log(Logger.InternalLogLevel.ERROR, Logger.PUBLISHER_FACING_LOGS_TAG, reason)
        } else {
            Logger.log(Logger.InternalLogLevel.WARNING, Logger.PUBLISHER_FACING_LOGS_TAG, "Bellalin SDK initialized with account id: ${SdkUtils.sAppId}")
        }
    }

    /**
     * A missing stored version, as on a first run, counts as a change, so the first start also
     * clears.
     */
    private fun hasSdkVersionChanged(context: Context): Boolean {
        val previousVersion = SdkUtils.getStoredSdkVersion(context)
        return previousVersion == null || !previousVersion.equals(getSdkAndVersion())
    }

    private fun resetCache(context: Context) {
        val cacheDirectory = SdkUtils.getCacheDirectory(context)
        SdkUtils.clearCacheDirectory(cacheDirectory, null)

        // mkdir returns false when the directory already exists, so only a failure that leaves no
        // directory is logged.
        if (!cacheDirectory.mkdir() && !cacheDirectory.isDirectory) {
            Logger.iLog(TAG, "Cannot create bellalin cache directory")
        }
    }

    private fun cleanIfSdkOrVersionChanged(context: Context) {
        if (hasSdkVersionChanged(context)) {
            // The new version is stored only after clearing, so the next start finds a match and
            // skips this block.
            val clearingFailed = FileManager.clearPrefsAndDB(context, getPrefsList())
            SdkUtils.updateDbDeletionFailed(context, clearingFailed)
            SdkUtils.updateStoredSdkVersion(context, getSdkAndVersion())
            resetCache(context)
            Logger.iLog(TAG, "SDK/Version has changed, cleared out the prefs/db")
        }
    }

    /**
     * isInitialized is set only after primary start succeeds, so a failed start leaves this false
     * and a later initSDK runs the full sequence again.
     */
    fun isSDKInitialized(): Boolean = SdkUtils.sApplicationContext != null && isInitialized

    fun initSDK(configuration: BellalinSdkConfiguration, listener: BellalinSdkInitializationListener?) {
        // Consent is updated on every call, including calls that return early because the SDK is
        // already running.
        UserDataStore.gdprInfo = configuration.consent

        if (isSDKInitialized()) {
            Logger.iLog(TAG, "Sdk already initialized")
            provideCallback(listener)
            return
        }

        StrictModePolicy.enablePolicyCheck()

        // The application context is kept instead of the caller's context, so the static reference
        // does not hold on to an Activity.
        SdkUtils.sApplicationContext = configuration.context.applicationContext

        val sApplicationContext = SdkUtils.sApplicationContext
        sApplicationContext?.let { registerAppStatusCallback(it) }

        scope.launch {
            // The null check runs inside the coroutine, so even this failure reaches the listener
            // through provideCallback on Main.
            if (sApplicationContext == null) {
                Logger.iLog(TAG, "Error initializing SDK due to null context")
                provideCallback(listener, "SDK could not be initialized; an unexpected error was encountered.")
                return@launch
            }

            cleanIfSdkOrVersionChanged(sApplicationContext)

            SdkUtils.saveAccountId(configuration.appId)

            PublisherProvidedInfo.readUserData()

            // This receives the caller's context, while the foreground listener passes
            // SdkUtils.sApplicationContext.
            val result = initPrimaryComponents(configuration.context)

            if (result) {
                isInitialized = true
                provideCallback(listener)
            } else {
                provideCallback(listener, "SDK could not be initialized; an unexpected error was encountered.")
            }

            // Secondary components start whether or not primary start succeeded.
            initSecondaryComponents()
        }

    }


    abstract suspend fun initPrimaryComponents(context: Context?): Boolean

    /**
     * Returns true at once once started. Otherwise startComponents' result becomes the flag, so
     * after a false result the next call retries with a fresh session id.
     */
    suspend fun initComponent(context: Context?): Boolean {
        Logger.iLog(TAG, "Initing primary components $isPrimaryComponentStarted")

        if (isPrimaryComponentStarted) {
            return isPrimaryComponentStarted
        }

        context?.let { AppInfo.createAppInfoMap(it) }
        SessionUtils.sessionId = UUID.randomUUID().toString()
        AdvertisingIdHelper.initialize()
        return startComponents().also { isPrimaryComponentStarted = it }
    }

    abstract suspend fun startComponents(): Boolean
    abstract suspend fun stopPrimaryComponents()
    abstract fun requiredConfig(): Array<ConfigTypes>



    /**
     * Only flagged groups are stopped. Clearing the flags lets the next foreground event start
     * them again.
     */
    suspend fun deinitComponents() {
        if (isPrimaryComponentStarted) {
            stopPrimaryComponents()
            isPrimaryComponentStarted = false
        }
        if (isSecondaryComponentStarted) {
            stopSecondaryComponents()
            isSecondaryComponentStarted = false
        }
    }

    class AppFocusChangeListener(scope: CoroutineScope, initManager: AbstractInitManager) : LifecycleRegistry.LifecycleListener {
        companion object {
            val TAG: String = AppFocusChangeListener::class.java.simpleName
        }

        /**
         * Weak references keep the lifecycle registry from holding the manager and its scope in
         * memory.
         */
        val scopeRef: WeakReference<CoroutineScope> = WeakReference(scope)
        val initManagerRef: WeakReference<AbstractInitManager> = WeakReference(initManager)

        override fun onForegroundChanged(isAppInForeground: Boolean) {
            SdkUtils.setAppStatus(isAppInForeground)
            // If the manager has been collected, the launched block does nothing; if the scope has
            // been collected, nothing is launched.
            val initManager = initManagerRef.get()
            scopeRef.get()?.launch {
                initManager?.let {
                    if (isAppInForeground) {
                        Logger.iLog(TAG, "Initing the components")

                        // Both starts run at the same time on the IO scope. Awaiting both keeps
                        // the launched block open until each finishes.
                        val primaryComponentDeferred = async {
                            it.initPrimaryComponents(SdkUtils.sApplicationContext)
                        }
                        val secondaryComponentDeferred = async {
                            it.initSecondaryComponents()
                        }
                        primaryComponentDeferred.await()
                        secondaryComponentDeferred.await()
                    } else {
                        Logger.iLog(TAG, "Deiniting the components")
                        it.deinitComponents()
                    }
                }
            }
        }
    }
}
