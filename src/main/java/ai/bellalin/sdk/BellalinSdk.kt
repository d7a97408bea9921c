/*
 * Exposes the SDK as a singleton. initialize passes the configuration to the shared
 * BellalinInitManager only when processInit returns true. The version comes from BuildConfig, and
 * the initialized flag comes from that manager.
 */
package ai.bellalin.sdk

import ai.bellalin.common.sdk.BaseBellalinInit
import ai.bellalin.core.BellalinInitManager
import ai.bellalin.core.BuildConfig

/**
 * The SDK's entry point.
 */
object BellalinSdk : BaseBellalinInit() {

    /**
     * Internal, so the module's own code can reach the config manager through it.
     */
    internal val initManager = BellalinInitManager()

    override fun initialize(
        configuration: BellalinSdkConfiguration,
        sdkInitializationListener: BellalinSdkInitializationListener?
    ) {
        if (processInit(configuration, sdkInitializationListener)) {
            initManager.initialize(configuration, sdkInitializationListener)
        }
    }

    override val SDKVersion: String
        get() = BuildConfig.VERSION_NAME

    override val isSDKInitialized: Boolean
        get() = initManager.isSdkInitialized()
}
