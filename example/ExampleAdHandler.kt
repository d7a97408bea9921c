package ai.bellalin.example

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.common.core.protocol.AdResponse
import ai.bellalin.core.AdNetworkClient
import ai.bellalin.core.AdNetworkRequest
import ai.bellalin.core.AdRequestHandler
import ai.bellalin.core.ConfigState
import ai.bellalin.core.JsonConverter
import org.json.JSONObject

/**
 * The caller's part of an ad fetch: the ad server's URL, the parser into AdResponse and the
 * validity rule (the requestId is set). While ConfigState holds a mock, that is served instead.
 */
internal class ExampleAdHandler(private val url: String) : AdRequestHandler() {

    override fun getNetworkName(): String = url

    override fun parseAdResponse(jsonResponse: JSONObject): AdResponse? =
        JsonConverter<AdResponse>().fromJson(jsonResponse, AdResponse::class.java)

    override fun isValid(adResponse: AdResponse): Boolean = adResponse.requestId != null

    override suspend fun fetchAd(adRequest: AdRequest, adNetworkTimeOut: Int): Pair<AdResponse?, BellalinAdRequestStatus?> {
        if (ConfigState.rootConfig == null && ConfigState.requestStatus == null) {
            return super.fetchAd(adRequest, adNetworkTimeOut)
        }
        val client = AdNetworkClient(AdNetworkRequest(adRequest, url, adNetworkTimeOut, emptyMap()))
        return fetchAdOrMock(client, adRequest)
    }
}
