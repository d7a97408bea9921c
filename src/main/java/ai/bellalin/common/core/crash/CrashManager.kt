/*
 * Sends a crash payload to the server as a form-encoded POST through NetworkConnection and logs
 * whether the response was an error. handleCrashNetworkConnection runs that post on a shared IO
 * scope with a retry count of 3 and an interval of 3000, and suspends until it ends.
 * getRequestHeaders separately turns a maximum and a current retry count into a header.
 */
package ai.bellalin.common.core.crash

import ai.bellalin.common.core.networks.NetworkConnection
import ai.bellalin.common.core.networks.NetworkRequest
import ai.bellalin.common.core.networks.NetworkResponse
import ai.bellalin.common.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CrashManager {
    private fun getPayload(): Map<String, String> {
        val params = LinkedHashMap<String, String>()

        return params
    }

    fun getCrashPayload(): Map<String, String> {
        return getPayload()
    }

    /**
     * The header value is max minus current: for example, max 3 and current 1 give "2". When
     * current reaches or passes max, the result is null rather than an empty map.
     */
    fun getRequestHeaders(maxRetryCount: Int, currentRetryCount: Int): Map<String, String>? {
        val attempts = maxRetryCount - currentRetryCount
        if (attempts > 0) {
            val headers = LinkedHashMap<String, String>()
            headers["X-im-retry-count"] = attempts.toString()
            return headers
        } else {
            return null
        }
    }

    suspend fun postToServer(maxRetryCount: Short, retryInterval: Long): NetworkResponse {
        val request = NetworkRequest(
            mRequestType = NetworkRequest.RequestType.POST,
            mUrl = "",
            mReqParamsMap = getCrashPayload(),
            mReqParamsJson = null,
            mHeaders = null,
            mContentType = "application/x-www-form-urlencoded",
            mRetryCount = maxRetryCount.toInt(),
            mRetryInterval = retryInterval
        )
        // The request carries no headers, so no retry-count header is sent on this path.
        val networkResponse = NetworkConnection(request).connect()
        if (networkResponse.isError) {
            Logger.iLog(TAG, "Unable to send events to server: Retries exhausted")
        } else {
            Logger.iLog(TAG, "Successfully submitted the crash Events to the server")
        }
        return networkResponse
    }

    suspend fun handleCrashNetworkConnection() {
        // join makes the caller wait for the post to finish, and the returned response is
        // discarded.
        crashManagerScope.launch {
            postToServer(3, 3000L)
        }.join()
    }

    companion object {
        private val TAG: String = CrashManager::class.java.simpleName
        val crashManagerScope = CoroutineScope(Dispatchers.IO + Job())
    }
}
