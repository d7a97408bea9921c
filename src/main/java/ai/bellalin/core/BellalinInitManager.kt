/*
 * Plugs the config manager into the InitManager steps. prepareComponents creates the manager from
 * the app context, startPrimaryComponents has it load or fetch the root and signals configs and
 * maps failure to ConfigFetchFailed, and deinitPrimaryComponents clears the configs it holds in
 * memory.
 */
package ai.bellalin.core

import ai.bellalin.ads.BellalinAdRequestStatus
import android.content.Context

/**
 * The SDK's own InitManager: its primary component is the config manager.
 */
internal class BellalinInitManager : InitManager() {

    /**
     * Stays null until prepareComponents finds an app context; the example host reads it directly.
     */
    var configManager: ConfigManager? = null

    override fun tag(): String = TAG

    override suspend fun initPrimaryComponents(context: Context?) = initPrimary(context)

    override fun components() = arrayOf(ConfigType.TYPE_ROOT, ConfigType.TYPE_SIGNALS)

    override suspend fun prepareComponents() {
        SdkGlobals.helper.getAppContext()?.let { configManager = ConfigManager(it) }
    }

    override suspend fun startPrimaryComponents(context: Context?): Pair<Boolean, BellalinAdRequestStatus?> {
        // A null manager also leads to ConfigFetchFailed, because null == true is false.
        return if (configManager?.start(components()) == true) {
            Pair(true, null)
        } else {
            Pair(false, BellalinAdRequestStatus.ConfigFetchFailed())
        }
    }

    override suspend fun deinitPrimaryComponents() {
        configManager?.stop()
    }

    companion object {
        private val TAG = BellalinInitManager::class.java.simpleName
    }
}
