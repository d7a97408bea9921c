/*
 * Sends an ad request through NetworkConnection, suspending until connect returns, then wraps the
 * response with its request.
 */
package ai.bellalin.common.core.protocol

import ai.bellalin.common.core.networks.NetworkConnection
import ai.bellalin.common.core.networks.NetworkResponse

class AdNetworkClient(val request: AdNetworkRequest) {
    suspend fun execute(): AdNetworkResponse{
        val response: NetworkResponse = NetworkConnection(request).connect()
        return AdNetworkResponse(request,response)
    }
}
