/*
 * Sends one NetworkRequest over HttpURLConnection, retrying failed attempts, and turns the status,
 * headers and body into a NetworkResponse. executeWithRetry drives each attempt: it checks context
 * and connectivity, stores openConnection's result in the shared httpUrlConnection field, writes a
 * POST body with writePostBody, then calls fetchResponse. fetchResponse reads the result through
 * readResponseBody and parseErrorMessage and closes the connection. Because these methods all read
 * httpUrlConnection, it must be assigned before writePostBody, fetchResponse or readResponseBody
 * run. broadcastResponse is separate and packs the URL, request body, response and code into a
 * local broadcast Intent.
 */
package ai.bellalin.core

import ai.bellalin.common.core.networks.NetworkError
import ai.bellalin.common.core.networks.NetworkRequest
import ai.bellalin.common.core.networks.NetworkRequest.RequestType
import ai.bellalin.common.core.networks.NetworkResponse
import ai.bellalin.common.core.utils.NetworkUtils
import ai.bellalin.common.utils.Logger
import ai.bellalin.core.BroadcastConstants.EventType
import android.content.Intent
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BellalinNetworkRequest(var request: NetworkRequest) {

    /**
     * Counts failed attempts on this instance. It is incremented inside executeWithRetry and never
     * reset here, so a second call on the same object starts from the count left by the first.
     */
    var retryCount: Short = 0

    /**
     * Reading this before executeWithRetry assigns it throws, which is why the catch blocks test
     * isInitialized before calling disconnect.
     */
    lateinit var httpUrlConnection: HttpURLConnection

    /**
     * Loops until an attempt succeeds or the retry budget is spent, and returns the last response
     * either way. For example, with mRetryCount = 2, the failed checks see retryCount 0, then 1,
     * then 2. Only the third check stops the loop, so there are 1 + mRetryCount = 3 attempts in
     * all.
     */
    suspend fun executeWithRetry(): NetworkResponse {

        while (true) {
            // A new response on each pass keeps an error from a previous attempt from carrying
            // into this one.
            var response = NetworkResponse()
            val context = SdkGlobals.helper.getAppContext()
            // A missing context returns at once, without using any retries.
            if (context == null) {
                val error = "Context Not available. Hence unable to check Network Connectivity"
                response.mError = NetworkError(NetworkError.ErrorCodes.CONTEXT_UNAVAILABLE, error)
                return response
            }
            // Having no network counts as a failed attempt, so it is retried after the delay like
            // any other error.
            if (NetworkUtils.isNetworkAvailable(context)) {
                try {
                    httpUrlConnection = openConnection(request)
                    if (RequestType.POST == request.mRequestType) {
                        request.httpPostParams?.let { postBody ->
                            writePostBody(postBody)
                        }
                    }

                    // fetchResponse catches its own exceptions and reports them in mError. The
                    // catches below therefore mostly handle failures from openConnection and
                    // writePostBody.
                    response = fetchResponse()
                } catch (ex: IOException) {
                    if (::httpUrlConnection.isInitialized) httpUrlConnection.disconnect()
                    response.mError = NetworkError(
                        NetworkError.ErrorCodes.NETWORK_IO_ERROR,
                        ex.localizedMessage
                    )
                } catch (ex: Exception) {
                    if (::httpUrlConnection.isInitialized) httpUrlConnection.disconnect()
                    response.mError = NetworkError(
                        NetworkError.ErrorCodes.UNKNOWN_ERROR,
                        ex.localizedMessage
                    )
                }
            } else {
                response.mError = NetworkError(
                    NetworkError.ErrorCodes.NETWORK_UNAVAILABLE_ERROR,
                    "Network not reachable currently. Please try again."
                )
            }

            if (!response.isError) {
                return response
            }

            // Retry logic
            if (retryCount++ >= request.mRetryCount) {
                return response
            }

            // Suspends without blocking the thread; kotlinx delay takes milliseconds.
            delay(request.mRetryInterval)
            Logger.iLog(tag, "Network Request failed, Retrying attempt - $retryCount")
        }
    }

    @Throws(IOException::class, ProtocolException::class)
    fun openConnection(request: NetworkRequest): HttpURLConnection {
        // GET builds the URL with getUrlWithGetParams; every other method uses mUrl.
        val url = if (RequestType.GET == request.mRequestType) {
            Logger.iLog(tag, "Url: " + request.getUrlWithGetParams())
            URL(request.getUrlWithGetParams())
        } else {
            URL(request.mUrl)
        }
        // openConnection only creates the connection object and does not connect yet. This lets
        // the timeouts, headers and method below still be set.
        val httpUrlConnection = url.openConnection() as HttpURLConnection
        httpUrlConnection.connectTimeout = request.mConnectionTimeOut
        httpUrlConnection.readTimeout = request.mReadTimeOut
        httpUrlConnection.useCaches = false

        // setRequestProperty replaces any earlier value for the same key, so each header name ends
        // up with one value.
        request.mHeaders?.let { headers ->
            headers.keys.forEach { key ->
                httpUrlConnection.setRequestProperty(key, headers[key])
            }
        }

        // The enum's toString becomes the HTTP verb, and HttpURLConnection throws
        // ProtocolException for a verb it does not accept.
        httpUrlConnection.requestMethod = request.mRequestType.toString()

        // Redirects are followed only when the request allows it
        if (!request.mRedirect) {
            httpUrlConnection.instanceFollowRedirects = false
        }

        if (RequestType.POST == request.mRequestType) {
            // doOutput must be true before writePostBody can obtain outputStream.
            httpUrlConnection.doOutput = true
            httpUrlConnection.doInput = true
        }

        return httpUrlConnection
    }

    @Throws(IOException::class, SecurityException::class)
    fun writePostBody(postBody: String) {
        httpUrlConnection.apply {
            // Request properties must be set before outputStream is obtained, because that call
            // connects and later changes are rejected.
            // Content-Length counts the encoded bytes, not the characters
            setRequestProperty("Content-Length", postBody.toByteArray().size.toString())
            setRequestProperty("Content-Type", request.mContentType)

            var writer: BufferedWriter? = null
            try {
                writer = BufferedWriter(OutputStreamWriter(outputStream))
                writer.write(postBody)
            } finally {
                // Closing the writer flushes the buffered text into the request and closes the
                // output stream. Running it in finally means it happens even when write throws.
                NetworkUtils.closeSilently(writer)
            }
        }
    }

    fun fetchResponse(): NetworkResponse {
        val httpResponse = NetworkResponse()
        try {
            // Reading responseCode sends the request if needed and waits for the status line;
            // network failures surface here as IOException.
            val httpResponseCode = httpUrlConnection.responseCode
            httpResponse.mHeaders = httpUrlConnection.headerFields
            httpResponse.contentLength = httpUrlConnection.contentLength
            Logger.iLog(tag, request.mUrl + " Response code: " + httpResponseCode)
            // Only 200 counts as success. Any other code, including other 2xx codes, is mapped
            // through NetworkError.fromValue and stored as an error.
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                readResponseBody(httpResponse, false)
            } else {
                val errorCode = NetworkError.fromValue(httpResponseCode)
                if (errorCode == NetworkError.ErrorCodes.BAD_REQUEST) {
                    // For a bad request the body comes from errorStream, so the server's JSON
                    // error text can be reported instead of the bare status.
                    readResponseBody(httpResponse, true)
                    val errorMessage = parseErrorMessage(httpResponse.response)
                    httpResponse.mError = NetworkError(errorCode, errorMessage)
                } else {
                    // A 503 status, for example, gets the message "HTTP:503".
                    httpResponse.mError = NetworkError(errorCode, "HTTP:$httpResponseCode")
                }
            }
        } catch (socketTimeoutException: SocketTimeoutException) {
            Logger.iLog(tag, "SocketTimeoutException", socketTimeoutException)
            httpResponse.mError = NetworkError(
                NetworkError.ErrorCodes.HTTP_GATEWAY_TIMEOUT,
                NetworkError.HTTP_GATEWAY_TIMEOUT_MSG
            )
        } catch (ioException: IOException) {
            Logger.iLog(tag, "IOException", ioException)
            httpResponse.mError = NetworkError(
                NetworkError.ErrorCodes.NETWORK_IO_ERROR,
                NetworkError.NETWORK_IO_ERROR_MSG
            )
        } catch (memoryException: OutOfMemoryError) {
            Logger.iLog(tag, "OutOfMemoryError", memoryException)
            httpResponse.mError = NetworkError(
                NetworkError.ErrorCodes.OUT_OF_MEMORY_ERROR,
                NetworkError.OUT_OF_MEMORY_ERROR_MSG
            )
        } catch (e: Exception) {
            Logger.iLog(tag, "Exception in fetching response from NetworkConnection : $e")
            httpResponse.mError = NetworkError(NetworkError.ErrorCodes.UNKNOWN_ERROR, NetworkError.UNKNOWN_ERROR_MSG)
        } finally {
            // Runs on every path. A failure while closing replaces mError even on a response that
            // had succeeded.
            try {
                NetworkUtils.closeSilently(httpUrlConnection)
                httpUrlConnection.disconnect()
            } catch (ex: Exception) {
                Logger.iLog(tag, "Exception in closing the connection ", ex)
                httpResponse.mError = NetworkError(NetworkError.ErrorCodes.UNKNOWN_ERROR, NetworkError.UNKNOWN_ERROR_MSG)
            }
        }

        return httpResponse
    }

    /**
     * Broadcasts the request and its response.
     */
    fun broadcastResponse(httpResponse: NetworkResponse) {
        // The Intent action is the event type's string form, which receivers filter on.
        val networkResponse = Intent(EventType.NETWORK_REQUEST_RESPONSE.toString())
        networkResponse.putExtra(BroadcastConstants.urlKey, request.mUrl)
        if (httpResponse.mHeaders == null) {
            val contentEncoding: String? = null
            if (contentEncoding.equals(GZIP_ENCODING)) {
                val decompressedBytes = NetworkUtils.gZipUnCompress(httpResponse.responseBytes)
                networkResponse.putExtra(
                    BroadcastConstants.responseKey,
                    decompressedBytes?.let { String(it, Charsets.UTF_8) }
                )
            }
        } else {
            // When headers are present, the decoded response text is sent as is.
            networkResponse.putExtra(BroadcastConstants.responseKey, httpResponse.response)
        }
        if (request.mContentType == "application/json") {
            networkResponse.putExtra(BroadcastConstants.requestKey, request.httpPostParams)
        } else if (request.mContentType == "application/x-www-form-urlencoded") {
            var formBody = request.httpParams
            if (formBody == null) {
                formBody = request.mUrl.split("?").getOrNull(1)
            }
            networkResponse.putExtra(BroadcastConstants.requestKey, formBody)
        }
        // The response code goes out as a string: the error's code, or "200" when there is no
        // error.
        val error = httpResponse.mError
        if (error != null) {
            networkResponse.putExtra(
                BroadcastConstants.responseCodeKey,
                error.mErrorCode.errorCode.toString()
            )
        } else {
            networkResponse.putExtra(BroadcastConstants.responseCodeKey, HttpURLConnection.HTTP_OK.toString())
        }
        networkResponse.putExtra(BroadcastConstants.requestTypeKey, request.mContentType)
        BroadcastConstants.sender.sendLocalBroadcast(networkResponse)
    }

    @Throws(IOException::class)
    fun readResponseBody(httpResponse: NetworkResponse, isError: Boolean) {
        val inputStream: InputStream? = if (isError) {
            // errorStream can be null when the server sent no error body, which the null check
            // below allows for.
            httpUrlConnection.errorStream
        } else {
            httpUrlConnection.inputStream
        }

        var responseBytes = if (inputStream != null) {
            NetworkUtils.toByteArray(inputStream)
        } else {
            null
        }
        // Closed right after reading; with a null stream there is nothing to release.
        NetworkUtils.closeSilently(inputStream)

        // Gzip-encoded bodies are decompressed
        val encodingValue: List<String>? =
            httpResponse.mHeaders?.get(CONTENT_ENCODING_HEADER)
        // The header map lookup uses the exact key "Content-Encoding". contains then needs one
        // header value equal to "gzip", so a combined value such as "gzip, br" is not matched.
        if (responseBytes != null && responseBytes.isNotEmpty() && encodingValue != null && encodingValue.contains(
                GZIP_ENCODING
            )
        ) {
            // If decompression returns null, the check below leaves httpResponse's bytes
            // untouched.
            responseBytes = NetworkUtils.gZipUnCompress(responseBytes)
        }

        // An empty or missing body leaves httpResponse's bytes as they were.
        if (responseBytes != null && responseBytes.isNotEmpty()) {
            httpResponse.setResponseBytes(responseBytes)
        }
    }

    /**
     * Joins a JSON "errors" array into one message. For example, {"errors":["a","b"]} gives "a,
     * b". Text that is not JSON, or has no "errors" key, gives an empty string, and null input
     * returns null.
     */
    fun parseErrorMessage(responseString: String?): String? {
        var errorMessage: String? = null
        if (responseString != null) {
            val ERRORS = "errors"
            var errorsArray: JSONArray? = null
            try {
                val rootObj = JSONObject(responseString)
                if (rootObj.has(ERRORS)) {
                    errorsArray = rootObj.getJSONArray(ERRORS)
                }
            } catch (e: JSONException) {
                Logger.iLog(tag, "Exception in converting the response - $e")
            }
            // A missing array counts as length 0, so the loop below does not run.
            val errorsArrayLength = errorsArray?.length() ?: 0

            // Handle case where err array may have more than 1 error strings
            errorMessage = errorsArray?.optString(0) ?: ""
            for (i in 1 until errorsArrayLength) {
                errorMessage += ", ${errorsArray?.optString(i)}"
            }
        }
        return errorMessage
    }

    companion object {
        /**
         * Class simple name, used as the log tag in every Logger call here.
         */
        internal val tag: String = BellalinNetworkRequest::class.java.simpleName
        const val TESTSUITE_REQUEST_HEADER = "x-testsuite-req"
        /**
         * Key readResponseBody looks up in the response headers to detect compression.
         */
        const val CONTENT_ENCODING_HEADER = "Content-Encoding"
        const val ACCEPT_ENCODING_HEADER = "Accept-Encoding"
        const val GZIP_ENCODING = "gzip"
    }
}
