/*
 * Sends its ad request through BellalinNetworkRequest's retrying execution, then pairs that
 * request with the response it gets back.
 */
package ai.bellalin.core

import ai.bellalin.common.core.protocol.AdNetworkResponse

internal class AdNetworkClient(
  val request: AdNetworkRequest
) {

  suspend fun fetch(): AdNetworkResponse {
    val response = BellalinNetworkRequest(request).executeWithRetry()
    return AdNetworkResponse(request, response)
  }
}
