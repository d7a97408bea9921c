/*
 * Fetches ads through ExampleAdHandler from a local AdServer and checks the outcome for each
 * server behaviour. The cases are a matched ad, the status each HTTP result maps to, retries and
 * error parsing, no network, a mock served from ConfigState, and the AbstractAdStore path. setUp
 * gives SdkGlobals the Robolectric application before each test. Every test closes its server
 * through use, and the ConfigState test resets that shared state in finally so later fetches go to
 * the network.
 */
package ai.bellalin

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.common.ads.core.AbstractAdStore
import ai.bellalin.common.ads.exceptions.AdFetchFailureException
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.configs.SignalsConfig
import ai.bellalin.common.core.networks.NetworkRequest
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.common.core.protocol.AdResponse
import ai.bellalin.core.BellalinNetworkRequest
import ai.bellalin.core.ConfigState
import ai.bellalin.core.JsonConverter
import ai.bellalin.core.SdkGlobals
import ai.bellalin.example.ExampleAdHandler
import ai.bellalin.stubs.AdServer
import android.net.ConnectivityManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdFetchTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a new request on each call, so each one carries its own ext.sdk.rid, which the first
     * test expects back as the ad's requestId.
     */
    private fun adRequest() = AdRequest("unit-1", AdSize(320, 50), null, "v", SignalsConfig(), RootConfig(null))

    private fun fetch(server: AdServer, request: AdRequest = adRequest()) =
        runBlocking { ExampleAdHandler(server.url).fetchAd(request, 5000) }

    @Before
    fun setUp() = SdkGlobals.helper.setAppContext(app)

    @Test
    fun adComesBackForItsRequest() {
        AdServer().use { server ->
            val request = adRequest()
            val (ad, status) = fetch(server, request)
            assertNull(status)
            assertEquals(request.ext.sdk.rid, ad!!.requestId)
            // The single recorded request shows exactly one attempt, sent with gzip accepted.
            assertEquals("gzip", server.requestHeaders.single()["Accept-Encoding"])
        }
    }

    @Test
    fun httpOutcomesMapToStatuses() {
        // One server serves every step; each step changes the status or body before the next
        // fetch, so the 400 body is still served with the 500.
        AdServer().use { server ->
            server.status = 204
            // NoFill is a single object, so it is compared with assertSame.
            assertSame(BellalinAdRequestStatus.NoFill, fetch(server).second)
            server.status = 400
            server.body = """{"errors":["bad","worse"]}"""
            assertTrue(fetch(server).second is BellalinAdRequestStatus.RequestInvalid)
            server.status = 500
            assertTrue(fetch(server).second is BellalinAdRequestStatus.ServerError)
            server.status = 200
            server.body = "not json"
            // A 200 with a body that is not JSON is an internal error, while {} parses but has no
            // requestId, so isValid fails and the status is InValidAdResponse.
            assertTrue(fetch(server).second is BellalinAdRequestStatus.InternalError)
            server.body = "{}"
            assertTrue(fetch(server).second is BellalinAdRequestStatus.InValidAdResponse)
        }
    }

    @Test
    fun failedAttemptsAreRetriedAndTheErrorsAreRead() {
        AdServer().use { server ->
            server.status = 400
            server.body = """{"errors":["bad","worse"]}"""
            // mRetryCount = 2 means three attempts in all, which the header count checks.
            val request = NetworkRequest(NetworkRequest.RequestType.POST, server.url, mReqParamsJson = adRequest().toJson(), mRetryCount = 2)
            val response = runBlocking { BellalinNetworkRequest(request).executeWithRetry() }
            // The strings in the errors array are joined with ", ".
            assertEquals("bad, worse", response.mError!!.mErrorMessage)
            assertEquals(3, server.requestHeaders.size)
            // A form request with no form body and no query part is broadcast with no request text.
            val form = NetworkRequest(NetworkRequest.RequestType.POST, server.url, mReqParamsJson = null,
                mContentType = "application/x-www-form-urlencoded")
            // There is no assertion here; the test only requires that broadcasting does not throw.
            BellalinNetworkRequest(form).broadcastResponse(response)
        }
    }

    @Test
    fun noNetworkIsUnreachable() {
        // With no active network, the fetch ends with NetworkUnreachable before any request
        // reaches the server.
        @Suppress("DEPRECATION")
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        AdServer().use { server ->
            assertSame(BellalinAdRequestStatus.NetworkUnreachable, fetch(server).second)
            assertTrue(server.requestHeaders.isEmpty())
        }
    }

    @Test
    fun mockInConfigStateIsServedInstead() {
        AdServer().use { server ->
            try {
                // A root config JSON in ConfigState sends ExampleAdHandler to fetchAdOrMock
                // instead of super.fetchAd, and that JSON comes back as the ad.
                ConfigState.rootConfig = JSONObject().put("requestId", "mock-1")
                assertEquals("mock-1", fetch(server).first!!.requestId)
                ConfigState.rootConfig = null
                // A request status in ConfigState alone is returned as the fetch outcome.
                ConfigState.requestStatus = BellalinAdRequestStatus.NoFill
                assertSame(BellalinAdRequestStatus.NoFill, fetch(server).second)
                // Neither mock sends a request to the server.
                assertTrue(server.requestHeaders.isEmpty())
            } finally {
                ConfigState.rootConfig = null
                ConfigState.requestStatus = null
            }
        }
    }

    /**
     * Subclasses the older store API, parsing and validating the same way as ExampleAdHandler, so
     * that path runs against the same server.
     */
    private class OlderStore(override val url: String) : AbstractAdStore() {
        override fun parseResponse(jsonResponse: JSONObject): AdResponse? =
            JsonConverter<AdResponse>().fromJson(jsonResponse, AdResponse::class.java)

        override fun isValid(adResponse: AdResponse) = adResponse.requestId != null
    }

    @Test
    fun olderAdStoreFetchesThroughNetworkConnection() {
        AdServer().use { server ->
            val request = adRequest()
            val ad = runBlocking { OlderStore(server.url).getAd(request, 5000) }
            assertEquals(request.ext.sdk.rid, ad!!.requestId)
            server.status = 204
            try {
                // The older API reports a failed fetch by throwing AdFetchFailureException, which
                // carries the status, instead of returning the status.
                runBlocking { OlderStore(server.url).getAd(request, 5000) }
                fail("no fill expected")
            } catch (e: AdFetchFailureException) {
                assertSame(BellalinAdRequestStatus.NoFill, e.status)
            }
        }
    }
}
