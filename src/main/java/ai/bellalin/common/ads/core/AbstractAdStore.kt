/*
 * Fetches an ad over the network and turns the reply into an AdResponse, leaving the endpoint,
 * parsing and validation to subclasses through url, parseResponse and isValid. getAd sends the
 * request to url through AdNetworkClient, parses the body as a JSON object, and returns the result
 * only when parsing yields a non-null response that isValid accepts; every other outcome throws
 * AdFetchFailureException.
 */
package ai.bellalin.common.ads.core

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.common.ads.exceptions.AdFetchFailureException
import ai.bellalin.common.core.protocol.AdNetworkClient
import ai.bellalin.common.core.protocol.AdNetworkRequest
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.common.core.protocol.AdResponse
import org.json.JSONObject

abstract class  AbstractAdStore {

    @Throws(AdFetchFailureException::class)
    open suspend fun getAd(adRequest: AdRequest, adNetworkTimeOut: Int): AdResponse? {
        val adNetworkResponse =
            AdNetworkClient(AdNetworkRequest(adRequest, url, adNetworkTimeOut)).execute()

        return if (adNetworkResponse.getError() == null) {
            try {
                // A body that is not a JSON object makes this constructor throw, and the catch
                // below turns that into InternalError.
                val jsonObjectResponse = JSONObject(adNetworkResponse.response.response)
                val adResponse = parseResponse(jsonObjectResponse)
                if (null != adResponse && isValid(adResponse)) {
                    adResponse
                } else {
                    throw AdFetchFailureException(adNetworkResponse.requestStatus)
                }
            } catch (jsonException: Exception) {
                throw AdFetchFailureException(BellalinAdRequestStatus.InternalError())
            }
        } else {
            // A transport-level error is reported with the status taken from the network response.
            throw AdFetchFailureException(adNetworkResponse.requestStatus)
        }
    }

    abstract val url: String

    abstract fun parseResponse(jsonResponse: JSONObject): AdResponse?

    abstract fun isValid(adResponse: AdResponse): Boolean
}
