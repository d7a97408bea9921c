package ai.bellalin.core

/**
 * Resolves the effective configuration URL.
 *
 * When the "bellalin-demo-app-details" preferences hold a non-empty demo environment ("demo_env"),
 * that environment is inserted in front of ".bellalin" in the URL.
 */
object ConfigResolver {
    /**
     * Created on the first call to either getter once SdkGlobals.helper.getAppContext() is set, and shared by
     * both; while the context is null it stays null and both lookups fall through to the non-demo
     * result.
     */
    internal var demoPrefs: KeyValueStore? = null

    private const val keyPackageName = "app_package_name"
    private const val keyDemoEnv = "demo_env"
    var defaultConfigUrl = "https://wc.bellalin.ai/configs"

    fun isDemoEnabled(): Boolean = false

    fun getAppPackageName(): String? {
        if (demoPrefs == null) {
            val ctx = SdkGlobals.helper.getAppContext()
            if (ctx != null) {
                demoPrefs = KeyValueStore.getInstance(ctx, "bellalin-demo-app-details")
            }
        }
        val value = demoPrefs?.getValue(keyPackageName, "")
        return if (value is String && value.isNotEmpty()) {
            value
        } else {
            null
        }
    }

    fun resolveConfigUrl(rootConfigUrl: String?): String? {
        if (demoPrefs == null) {
            val ctx = SdkGlobals.helper.getAppContext()
            if (ctx != null) {
                demoPrefs = KeyValueStore.getInstance(ctx, "bellalin-demo-app-details")
            }
        }
        val demoConfigEnv = demoPrefs?.getValue(keyDemoEnv, "")
        if (demoConfigEnv is String && demoConfigEnv.length > 0) {
            return (rootConfigUrl ?: defaultConfigUrl).replace(".bellalin", ".$demoConfigEnv.bellalin")
        }
        // Without a demo environment a null root stays null.
        return rootConfigUrl
    }
}
