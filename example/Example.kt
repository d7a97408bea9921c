/*
 * Runs the SDK end to end inside a plain JVM process. main hands the test class to JUnit, and its
 * run method starts a local ConfigServer and AdServer and points RootConfig's mock URL at the
 * config server. It then initializes the SDK, prints the configs that were fetched, and fetches
 * one ad from the ad server. The mock URL must be set before start, because ConfigManager.fetch
 * reads RootConfig.getMockUrl() ahead of the stored root URL. Both servers are closed by use
 * before the last start call runs.
 */
package ai.bellalin.example

import ai.bellalin.ads.AdSize
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.sdk.BellalinSdk
import ai.bellalin.sdk.BellalinSdkConfiguration
import ai.bellalin.sdk.BellalinSdkInitializationListener
import ai.bellalin.stubs.AdServer
import ai.bellalin.stubs.ConfigServer
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import kotlin.system.exitProcess

/**
 * Does the host app's part under Robolectric: starts the SDK against the config stand-in, then
 * builds an ad request from the fetched configs and fetches an ad from the ad server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    /**
     * Turns the SDK's callback into a blocking call and returns the error the listener reports, or
     * null on success. Robolectric runs main-looper work only when the looper is idled, so the
     * loop idles it every 10 ms until onComplete has stored an outcome.
     */
    private fun start(appId: String): Error? {
        // Wrapping the error in Result separates three states: no callback yet (null), success
        // (Result holding null) and failure (Result holding the error).
        var outcome: Result<Error?>? = null
        val configuration = BellalinSdkConfiguration.Builder(RuntimeEnvironment.getApplication(), appId).build()
        BellalinSdk.initialize(configuration, object : BellalinSdkInitializationListener {
            override fun onComplete(error: Error?) {
                outcome = Result.success(error)
            }
        })
        while (outcome == null) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        return outcome!!.getOrNull()
    }

    @Test
    fun run() {
        ConfigServer().use { configServer ->
            AdServer().use { adServer ->
                RootConfig.setMockUrl(configServer.url)
                // The elvis prints "success" when start returns null.
                println("initialize: " + (start("example-app")?.message ?: "success"))
                // configManager is set only by BellalinInitManager.prepareComponents, and only
                // when SdkGlobals has an app context; the !! throws if it is still null here.
                val configs = BellalinSdk.initManager.configManager!!
                println("root config: " + configs.rootConfig.toJson())
                println("signals config: " + configs.signalsConfig.toJson())

                val adRequest = AdRequest(
                    adUnitId = "example-unit",
                    adSize = AdSize(320, 50),
                    sdkVersion = BellalinSdk.SDKVersion,
                    signalsConfig = configs.signalsConfig,
                    rootConfig = configs.rootConfig
                )
                println("ad request: " + adRequest.toJson())
                // runBlocking waits for the suspend fetch, with 5000 passed as the ad network
                // timeout; the next line prints the requestId when an ad came back, otherwise the
                // status message.
                val (ad, status) = runBlocking { ExampleAdHandler(adServer.url).fetchAd(adRequest, 5000) }
                println("ad: " + (ad?.let { "requestId=" + it.requestId } ?: status?.message))
            }
        }
        // Runs after both servers are closed; the string concatenation prints "null" when start
        // reports no error.
        println("initialize with an empty app id: " + start("")?.message)
    }
}

fun main() {
    // Runs the test class outside a test runner, prints each failure's stack trace, and exits with
    // 0 only when every test passed.
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
