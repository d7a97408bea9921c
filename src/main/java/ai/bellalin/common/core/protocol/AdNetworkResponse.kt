/*
 * Pairs a network request with its response and computes the ad request status at construction.
 * requestStatus is only assigned when the response carries an error, so reading it after a
 * response without an error throws.
 */
package ai.bellalin.common.core.protocol

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.common.core.networks.NetworkError
import ai.bellalin.common.core.networks.NetworkRequest
import ai.bellalin.common.core.networks.NetworkResponse

class AdNetworkResponse(var request: NetworkRequest,
                        var response: NetworkResponse) {
    lateinit var requestStatus : BellalinAdRequestStatus

    init{
        setRequestStatus()
    }

    // Maps the network error code to the ad request status reported to the caller
    private fun setRequestStatus(){
        if (response.isError) {
            // GENERIC_HTTP_2XX maps to NoFill, the five listed server error codes become
            // ServerError(null), and any unlisted code becomes InternalError.
            requestStatus = when (response.mError!!.mErrorCode) {
                NetworkError.ErrorCodes.GENERIC_HTTP_2XX ->
                    BellalinAdRequestStatus.NoFill
                NetworkError.ErrorCodes.NETWORK_UNAVAILABLE_ERROR ->
                    BellalinAdRequestStatus.NetworkUnreachable
                NetworkError.ErrorCodes.BAD_REQUEST ->
                    BellalinAdRequestStatus.RequestInvalid()
                NetworkError.ErrorCodes.HTTP_GATEWAY_TIMEOUT ->
                    BellalinAdRequestStatus.FetchTimeout
                NetworkError.ErrorCodes.HTTP_INTERNAL_SERVER_ERROR,
                NetworkError.ErrorCodes.HTTP_NOT_IMPLEMENTED,
                NetworkError.ErrorCodes.HTTP_BAD_GATEWAY,
                NetworkError.ErrorCodes.HTTP_SERVER_NOT_AVAILABLE,
                NetworkError.ErrorCodes.HTTP_VERSION_NOT_SUPPORTED ->
                    BellalinAdRequestStatus.ServerError(null)
                else ->
                    BellalinAdRequestStatus.InternalError()
            }
        }
    }

    /**
     * Returns null when the response has no error.
     */
    fun getError() : NetworkError?{
        return response.mError
    }
}
