/*
 * Fetches an ad for a network-specific handler and returns either a parsed ad or a failure status.
 * Subclasses supply the network name, a JSON parser and a validity check. fetchAdInternal builds a
 * gzip-accepting POST and sends it with retry. It records the exchange on the handler, then checks
 * for a network error, a parse failure and an invalid ad, in that order. fetchAdOrMock skips the
 * network, parses ConfigState.rootConfig instead and broadcasts that a mock was used.
 */
package ai.bellalin.core

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.common.core.networks.NetworkResponse
import ai.bellalin.common.core.protocol.AdNetworkResponse
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.common.core.protocol.AdResponse
import ai.bellalin.common.utils.Logger
import android.content.Intent
import org.json.JSONObject

internal abstract class AdRequestHandler {

  /**
   * Holds the last exchange, written only through setNetworkExchange. Both fetch paths set it
   * before parsing, so it stays set even when the fetch fails.
   */
  protected var networkRequest: AdNetworkRequest? = null
  protected var networkResponse: AdNetworkResponse? = null

  /**
   * fetchAdInternal passes this value as the url argument of AdNetworkRequest.
   */
  abstract fun getNetworkName(): String

  /**
   * Returning null makes fetchAdInternal report InternalError. A non-null result must still pass
   * isValid.
   */
  protected abstract fun parseAdResponse(jsonResponse: JSONObject): AdResponse?

  protected abstract fun isValid(adResponse: AdResponse): Boolean

  open suspend fun fetchAd(
    adRequest: AdRequest,
    adNetworkTimeOut: Int
  ): Pair<AdResponse?, BellalinAdRequestStatus?> {
    return fetchAdInternal(this, adRequest, adNetworkTimeOut)
  }

  private fun toAdResponse(adNetworkResponse: AdNetworkResponse): AdResponse? {
    // If ResponseParser cannot turn the body into JSON, the failure is only logged and null goes
    // back to the caller.
    val jsonResponse = ResponseParser.toJson(adNetworkResponse.response.response)
    return if (jsonResponse != null) {
      parseAdResponse(jsonResponse)
    } else {
      Logger.iLog(TAG, "Exception occurred while parsing Ad")
      null
    }
  }

  protected fun fetchAdOrMock(
    client: AdNetworkClient,
    request: AdRequest
  ): Pair<AdResponse?, BellalinAdRequestStatus?> {
    // An empty NetworkResponse stands in for a reply, and nothing is sent. Configured headers are
    // copied onto it only when they exist.
    val response = AdNetworkResponse(client.request, NetworkResponse())
    if (ConfigState.headers != null)
      response.response.mHeaders = ConfigState.headers

    setNetworkExchange(client.request, response)

    // With a root config, that JSON is parsed as if the server had sent it. Without one,
    // ConfigState.requestStatus is returned with no ad.
    return if (ConfigState.rootConfig != null) {
      val response = this.parseAdResponse(ConfigState.rootConfig!!)
      // The broadcast carries the mock JSON and the serialized request. It is sent before
      // validation, so it fires even when the mock is unusable.
      val intent = Intent(BroadcastConstants.EventType.MOCK_RESPONSE_USE.toString())
      intent.putExtra(BroadcastConstants.mockResponseTypeKey, BroadcastConstants.adKey)
      intent.putExtra(BroadcastConstants.mockResponseKey, ConfigState.rootConfig!!.toString())
      intent.putExtra(BroadcastConstants.requestKey, request.toJson().toString())
      BroadcastConstants.sender.sendLocalBroadcast(intent)
      // Here a null parse and an invalid ad both map to InternalError.
      if (response != null && this.isValid(response)) {
        Pair(response, null)
      } else {
        Pair(null, BellalinAdRequestStatus.InternalError())
      }
    } else {
      Pair(null, ConfigState.requestStatus)
    }
  }

  protected fun setNetworkExchange(networkRequest: AdNetworkRequest?, networkResponse: AdNetworkResponse?) {
    this.networkRequest = networkRequest
    this.networkResponse = networkResponse
  }

  companion object {

    private val TAG = AdRequestHandler::class.java.simpleName

    internal suspend fun fetchAdInternal(
      handler: AdRequestHandler,
      adRequest: AdRequest,
      networkTimeOut: Int
    ): Pair<AdResponse?, BellalinAdRequestStatus?> {
      // Every request accepts gzip. The test-suite header is added only when
      // UserDataStore.testSuiteRequest is set.
      val headers = mutableMapOf(BellalinNetworkRequest.ACCEPT_ENCODING_HEADER to BellalinNetworkRequest.GZIP_ENCODING)
      if (UserDataStore.testSuiteRequest) {
        headers[BellalinNetworkRequest.TESTSUITE_REQUEST_HEADER] = "true"
      }
      val request = AdNetworkRequest(adRequest, handler.getNetworkName(), networkTimeOut, headers)
      val client = AdNetworkClient(request)
      val networkExchange = client.fetch()
      // The exchange is recorded before any check, so the handler keeps it even for failed or
      // unparsable responses.
      handler.setNetworkExchange(client.request, networkExchange)

      val response = networkExchange.response
      val error = response.mError
      // A network error returns the exchange's own status at once, and no parsing is attempted.
      if (error != null) {
        Logger.iLog(TAG, "Error in network ${error.mErrorMessage}")
        return Pair(null, networkExchange.requestStatus)
      }

      val adResponse = handler.toAdResponse(networkExchange)
      if (adResponse == null) {
        return Pair(
          null,
          BellalinAdRequestStatus.InternalError("Exception occurred while parsing Ad")
        )
      }

      // Unlike the mock path, a parsed but invalid ad is reported as InValidAdResponse.
      if (!handler.isValid(adResponse)) {
        Logger.iLog(TAG, "Error in Ad Parsing")
        return Pair(null, BellalinAdRequestStatus.InValidAdResponse())
      }

      Logger.iLog(TAG, "Ad Parsed successfully")
      return Pair(adResponse, null)
    }
  }
}
