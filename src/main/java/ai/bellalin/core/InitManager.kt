/*
 * Coordinates SDK startup and teardown. initialize checks for an app context and network,
 * registers a foreground listener once, then on an IO coroutine loads saved data, prepares
 * components and runs the subclass's primary initialization, reporting the result to the listener
 * on the main thread. Later foreground changes cancel any running init or restart coroutine, then
 * either tear components down on background or rerun primary and secondary initialization
 * together. Atomic flags guard against starting or stopping components twice, and initialized
 * gates the success callback.
 */
package ai.bellalin.core

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.common.core.signals.GeoInfo
import ai.bellalin.common.core.utils.NetworkUtils
import ai.bellalin.common.utils.LifecycleRegistry
import ai.bellalin.common.utils.LifecycleRegistry.LifecycleListener
import ai.bellalin.common.utils.Logger
import ai.bellalin.sdk.BellalinSdkConfiguration
import ai.bellalin.sdk.BellalinSdkInitializationListener
import android.content.Context
import androidx.annotation.VisibleForTesting
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

internal abstract class InitManager {

    var initListener: BellalinSdkInitializationListener? = null
    /**
     * Parent job of scope, so every coroutine launched here, including the main-thread callbacks,
     * is its child.
     */
    private val scopeJob = Job()
    /**
     * Coroutine started by the latest foreground change; the next change cancels and joins it
     * before acting.
     */
    var restartJob: Job? = null
    /**
     * Coroutine started by initialize; a foreground change cancels it if it is still running, so
     * the two never overlap.
     */
    var initJob: Job? = null
    var primaryInitialized = AtomicBoolean(false)
    var secondaryInitialized = AtomicBoolean(false)

    private val scope = CoroutineScope(scopeJob + Dispatchers.IO)

    /**
     * Set from the primary result in initialize, or set to true once by a foreground restart;
     * together with a non-null app context it makes isSdkInitialized true.
     */
    var initialized = false
    abstract fun tag(): String

    /**
     * Holds weak references so the registry does not keep the manager or scope alive; if the
     * manager is gone the event is ignored, and if only the scope is gone restartJob becomes null
     * because scope?.launch returns null.
     */
    private class ForegroundListener(scope: CoroutineScope, initManager: InitManager) :
        LifecycleListener {
        val scopeRef: WeakReference<CoroutineScope> = WeakReference(scope)
        val initializerRef: WeakReference<InitManager> = WeakReference(initManager)

        override fun onForegroundChanged(isAppInForeground: Boolean) {
            // Track the foreground state
            SdkGlobals.helper.setInitialized(isAppInForeground)
            val scope = scopeRef.get()
            val initializer = initializerRef.get()
            if (initializer != null) {
                // Captures the previous restart job before restartJob is overwritten, so the new
                // coroutine can wait on it: a quick background then foreground makes the
                // foreground coroutine cancel and join the deinit coroutine first.
                val restartCopy = if (initializer.restartJob?.isActive == true) {
                    initializer.restartJob
                } else {
                    null
                }
                initializer.restartJob = scope?.launch {
                    // Cancellation is cooperative, so joining ensures the earlier coroutine has
                    // stopped before deinit or re-init begins.
                    if (initializer.initJob?.isActive == true) initializer.initJob!!.cancelAndJoin()
                    if (restartCopy?.isActive == true) restartCopy.cancelAndJoin()

                    if (!isAppInForeground) {
                        Logger.iLog(TAG, "Deinitializing the components")
                        initializer.deinit()
                        return@launch
                    }
                    Logger.iLog(TAG, "Initializing the components")

                    // Primary and secondary initialization run concurrently
                    val primaryAsync = async {
                        val result =
                            initializer.initPrimaryComponents(SdkGlobals.helper.getAppContext())
                        // Reports success only the first time: if the primary step in initialize
                        // failed, initialized stays false, and the next successful foreground
                        // restart delivers the callback to the stored initListener.
                        if (!initializer.initialized && result.first) {
                            initializer.initialized = true
                            initializer.provideCallback(initializer.initListener)
                        }
                        result
                    }
                    // Starts without waiting for the primary result; initSecondary does nothing if
                    // the secondary flag is already set.
                    val secondaryAsync = async { initializer.initSecondary() }

                    // Awaiting both keeps restartJob active until both finish, so the next
                    // foreground change cancels and joins them.
                    primaryAsync.await()
                    secondaryAsync.await()
                }
            }
        }

        companion object {
            private val TAG = ForegroundListener::class.java.simpleName
        }
    }

    private var lifecycleListener: LifecycleListener? = null

    private fun registerLifecycleListener(context: Context?) {
        // Registers at most once per manager; repeated initialize calls reuse the same listener.
        if (lifecycleListener == null) {
            lifecycleListener = ForegroundListener(scope, this)
            LifecycleRegistry.register(context, lifecycleListener!!)
        }
    }

    /**
     * Initialize
     *
     * @param configuration BellalinSdkConfiguration with the necessary identifiers
     * @param listener         BellalinSdkInitializationListener initialization result callback
     */
    fun initialize(
        configuration: BellalinSdkConfiguration,
        listener: BellalinSdkInitializationListener?
    ) {
        // Consent is applied on every call, even if already initialized
        UserDataStore.gdprInfo = configuration.consent

        // Already initialized: reports success immediately and launches no new work.
        if (isSdkInitialized()) {
            Logger.iLog(TAG, "SDK already initialized")
            provideCallback(listener)
            return
        }

        val appContext: Context? = configuration.context.applicationContext
        SdkGlobals.helper.setAppContext(appContext)
        val context = SdkGlobals.helper.getAppContext()
        // Reads the context back through the helper; if it is null the listener gets NullContext
        // and nothing is registered.
        if (context == null) {
            provideCallback(listener, BellalinAdRequestStatus.NullContext)
            return
        }

        //Check network
        if (!NetworkUtils.isNetworkAvailable(context)) {
            // Returns before registering the listener or launching work, so a later call retries
            // the whole sequence.
            provideCallback(listener, BellalinAdRequestStatus.ServerUnreachable)
            return
        }

        registerLifecycleListener(context)

        // Kept so a foreground restart can report to the same listener.
        initListener = listener
        initJob = scope.launch {
            SdkGlobals.helper.storeAppId(configuration.appId)
            UserDataStore.loadSavedData()

            //Prepare the necessary components before initializing
            prepareComponents()
            //Load the App Info
            AppInfo.loadAppInfo(context)

            val result = initPrimaryComponents(configuration.context)

            // On failure the status in result.second is reported and secondary components are not
            // started.
            initialized = result.first
            if (initialized) {
                provideCallback(listener)
                initSecondary()
            } else {
                provideCallback(listener, result.second)
            }
        }
    }

    internal suspend fun initPrimary(context: Context?): Pair<Boolean, BellalinAdRequestStatus?> {
        //First check if initialized
        if (initialized && primaryInitialized.get()) return Pair(initialized, null)
        primaryInitialized.set(true)
        Logger.iLog(TAG, "Initializing primary components")
        StoredValueHolder.storedValue = UUID.randomUUID().toString()
        AdvertisingIdHelper.initialize()

        return startPrimaryComponents(context)
    }

    fun initSecondary() {
        // compareAndSet starts GeoInfo once, until deinit clears the flag.
        if (secondaryInitialized.compareAndSet(false, true)) {
            Logger.iLog(TAG, "Initializing Secondary components")
            GeoInfo.start()
        }
    }

    // Helper function to deInit the necessary components. To be called when application goes in background
    suspend fun deinit() {
        // Stops only components whose flag was set and clears it, so a second deinit is a no-op
        // and a later init runs again.
        if (primaryInitialized.compareAndSet(true, false)) {
            Logger.iLog(TAG, "DeInitializing Primary components")
            deinitPrimaryComponents()
        }

        if (secondaryInitialized.compareAndSet(true, false)) {
            Logger.iLog(TAG, "DeInitializing Secondary components")
            deinitSecondary()
        }
    }

    fun deinitSecondary() {
        GeoInfo.stop()
    }

    fun provideCallback(
        listener: BellalinSdkInitializationListener?,
        reason: BellalinAdRequestStatus? = null
    ) {
        // A null reason means success and calls onComplete(null); otherwise onComplete gets an
        // Error carrying the reason's message. Main.immediate runs the callback in place when
        // already on the main thread, and the log line is written even when the listener is null.
        if (reason == null) {
            //Callback to be posted on the MainThread
            scope.launch(Dispatchers.Main.immediate) { listener?.onComplete(null) }
            Logger.log(Logger.InternalLogLevel.DEBUG, Logger.PUBLISHER_FACING_LOGS_TAG, "Bellalin SDK initialized with account id: " + SdkGlobals.helper.getAppId())
        } else {
            //Callback to be posted on the MainThread
            scope.launch(Dispatchers.Main.immediate) { listener?.onComplete(Error(reason.message)) }
            Logger.log(Logger.InternalLogLevel.ERROR, Logger.PUBLISHER_FACING_LOGS_TAG, reason.message)
        }
    }

    fun isSdkInitialized(): Boolean {
        // Both are needed: a stored context alone, as after a failed primary step, does not count.
        return SdkGlobals.helper.getAppContext() != null && initialized
    }

    /**
     * @param context Context for initialization
     * @return Returns whether initialization succeeded and the failure status, if any
     */
    protected abstract suspend fun initPrimaryComponents(context: Context?): Pair<Boolean, BellalinAdRequestStatus?>
    /**
     * Called from deinit only when the primary flag was set.
     */
    protected abstract suspend fun deinitPrimaryComponents()
    /**
     * Its result becomes the return value of initPrimary.
     */
    protected abstract suspend fun startPrimaryComponents(context: Context?): Pair<Boolean, BellalinAdRequestStatus?>
    /**
     * Runs inside initJob after saved data is loaded and before app info and primary
     * initialization.
     */
    protected abstract suspend fun prepareComponents()
    internal abstract fun components(): Array<ConfigType>

    companion object {
        private val TAG = InitManager::class.java.simpleName

        @VisibleForTesting
        fun noopForTesting() {
        }

        @VisibleForTesting
        fun resetForTesting() {
        }
    }

}
