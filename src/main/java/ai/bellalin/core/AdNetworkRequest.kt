/*
 * Turns an ad request into a POST network request. The ad request, serialized to JSON, becomes the
 * body, and the URL, connection timeout and headers are passed through unchanged.
 */
package ai.bellalin.core

import ai.bellalin.common.core.networks.NetworkRequest
import ai.bellalin.common.core.protocol.AdRequest

internal class AdNetworkRequest(
  adRequest: AdRequest,
  url: String,
  networkTimeOut: Int,
  headers: Map<String, String>
) : NetworkRequest(
    NetworkRequest.RequestType.POST,
    url,
    mReqParamsJson = adRequest.toJson(),
    mConnectionTimeOut = networkTimeOut,
    mHeaders = headers
  )
