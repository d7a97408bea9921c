/*
 * Builds a POST request whose JSON body is the ad request's toJson output, using the given
 * connection timeout.
 */
package ai.bellalin.common.core.protocol

import ai.bellalin.common.core.networks.NetworkRequest

class AdNetworkRequest(adRequest: AdRequest,
                       url: String,
                       networkTimeOut: Int) : NetworkRequest(NetworkRequest.RequestType.POST,url, mReqParamsJson = adRequest.toJson(),
    mConnectionTimeOut = networkTimeOut
)
