package ai.bellalin.core

internal class AdNetworkClient(
  val request: AdNetworkRequest
) {

  suspend fun fetch(): NetworkExchange {
    // Retries happen inside executeWithRetry; the response is paired with the request that
    // produced it.
    val response = BellalinNetworkRequest(request).executeWithRetry()
    return NetworkExchange(request, response)
  }
}
