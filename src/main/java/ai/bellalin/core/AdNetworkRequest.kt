package ai.bellalin.core

import ai.bellalin.common.core.protocol.AdRequest

/**
 * Always a POST whose body is the ad request's JSON.
 */
internal class AdNetworkRequest(
  adRequest: AdRequest,
  url: String,
  networkTimeOut: Int,
  headers: Map<String, String>
) : HttpRequest(
    httpMethod = HttpRequest.HttpMethod.POST,
    url = url,
    postBody = adRequest.toJson(),
    timeoutInMillis = networkTimeOut,
    headers = headers
  )
