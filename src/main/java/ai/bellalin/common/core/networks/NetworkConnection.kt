package ai.bellalin.common.core.networks

import ai.bellalin.common.core.utils.NetworkUtils
import ai.bellalin.common.core.utils.SdkUtils
import ai.bellalin.common.utils.Logger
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
import org.json.JSONException
import org.json.JSONObject

/**
 * Performs one HTTP exchange for the given request. Every outcome, including thrown exceptions,
 * becomes a NetworkResponse whose mError is set on failure. connect() is the only public entry
 * point.
 */
open class NetworkConnection(private var mRequest: NetworkRequest) {
    private var mHttpUrlConnection: HttpURLConnection? = null
    private var currentRetryAttempt: Short = 0

    /**
     * Setup and initialize the connection object so as to use it further in the
     * HTTP communication.
     *
     * @return [HttpURLConnection] object to process the request.
     *
     * @throws IOException       In case of any IO errors during I/O streams operations in
     * the network connection.
     * @throws ProtocolException In case of protocol errors thrown from [HttpURLConnection] instance.
     */
    @Throws(IOException::class, ProtocolException::class)
    private fun setupConnection(mRequest: NetworkRequest): HttpURLConnection {
        // Only GET carries its parameters in the query string. Every other method goes to the bare
        // mUrl, and only POST writes a body.
        val url: URL = if (NetworkRequest.RequestType.GET == mRequest.mRequestType) {
            Logger.iLog(TAG, "Url: " + mRequest.getUrlWithGetParams())
            URL(mRequest.getUrlWithGetParams())
        } else {
            URL(mRequest.mUrl)
        }

        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = this.mRequest.mConnectionTimeOut
        connection.readTimeout = this.mRequest.mReadTimeOut
        connection.useCaches = false

        this.mRequest.mHeaders?.let { headers ->
            headers.keys.forEach { key ->
                connection.setRequestProperty(key, headers[key])
            }
        }

        // The enum's toString() must be a valid HTTP verb, otherwise HttpURLConnection rejects it
        // with a ProtocolException.
        connection.requestMethod = this.mRequest.mRequestType.toString()

        // Redirects stay at the connection's default, which follows them, unless the request opts
        // out.
        if(!mRequest.mRedirect) connection.instanceFollowRedirects = false

        // doOutput must be set before postData can obtain outputStream; doInput is already the
        // default.
        if(NetworkRequest.RequestType.POST == this.mRequest.mRequestType) {
            connection.doOutput = true
            connection.doInput = true
        }

        return connection
    }

    /**
     * Post the given data using the [HttpURLConnection] instance for HTTP
     *
     * @param postBody The POST body content to be sent along with the request.
     *
     * @throws IOException       In case of any IO errors during I/O streams operations in the HTTP connection.
     * @throws SecurityException Incase of access restrictions imposed by any security aspects.
     */
    @Throws(IOException::class, SecurityException::class)
    private fun postData(postBody: String) {
        // Content-Length counts the encoded bytes, not the characters
        mHttpUrlConnection?.setRequestProperty("Content-Length", postBody.toByteArray().size.toString())
        // Both headers must be set before outputStream is requested, because opening it starts the
        // connection and later header changes are refused.
        mHttpUrlConnection?.setRequestProperty("Content-Type", mRequest.mContentType)
        var writer: BufferedWriter? = null
        try {
            writer = BufferedWriter(OutputStreamWriter(mHttpUrlConnection?.outputStream))
            writer.write(postBody)
        } finally {
            // Closing the writer flushes the buffered body, so the whole body is written before
            // retrieveResponse asks for the status.
            NetworkUtils.closeSilently(writer)
        }
    }

    /**
     * Retrieve the response from the connection. If there are any errors, get the appropriate error
     * codes and error messages.
     *
     * @return Response After processing it completely with errors, headers and the output content body.
     */
    private fun retrieveResponse(): NetworkResponse {
        var response = NetworkResponse()
        try {
            // Reading the status sends a GET that has not gone out yet. The non-null assertion
            // holds because connect assigns the connection before calling this.
            val responseCode = mHttpUrlConnection!!.responseCode
            Logger.iLog(TAG, mRequest.mUrl + " Response code: " + responseCode)
            // Only exactly 200 is a success. 201 to 299 come back from fromValue as
            // GENERIC_HTTP_2XX and are reported as errors with no body read.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                parseResponse(response, false)
            } else {
                val errorCode = NetworkError.fromValue(responseCode)
                // Parse the result
                if (errorCode == NetworkError.ErrorCodes.BAD_REQUEST) {
                    // Any 4xx maps to BAD_REQUEST. Its body is read from errorStream, and a JSON
                    // "errorMessage" field, if present, becomes the error text; otherwise the
                    // message is null.
                    parseResponse(response, true)
                    val errorMessage = getErrorMessage(response.response)
                    response.mError = NetworkError(errorCode, errorMessage)
                } else {
                    // Other statuses keep only the headers and a message such as "HTTP:503"; the
                    // body is not read.
                    val errorMessage = "HTTP:$responseCode"
                    response.mError = NetworkError(errorCode, errorMessage)
                    response.mHeaders = mHttpUrlConnection?.headerFields
                }
            }
        } catch (ste: SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so this catch must stay ahead of the
            // general IO catch to report a gateway timeout.
            response.mError = NetworkError(
                NetworkError.ErrorCodes.HTTP_GATEWAY_TIMEOUT,
                NetworkError.HTTP_GATEWAY_TIMEOUT_MSG
            )
        } catch (e: IOException) {
            response.mError = NetworkError(
                NetworkError.ErrorCodes.NETWORK_IO_ERROR,
                NetworkError.NETWORK_IO_ERROR_MSG
            )
        } catch (e: OutOfMemoryError) {
            // The whole body is buffered in memory, and OutOfMemoryError is not an Exception, so
            // it needs its own catch.
            response.mError = NetworkError(
                NetworkError.ErrorCodes.OUT_OF_MEMORY_ERROR,
                NetworkError.OUT_OF_MEMORY_ERROR_MSG
            )
        } catch (e: Exception) {
            response.mError = NetworkError(
                NetworkError.ErrorCodes.UNKNOWN_ERROR, NetworkError.UNKNOWN_ERROR_MSG
            )
        } finally {
            // Runs on every path. A failure while closing replaces whatever result or error was
            // built above with UNKNOWN_ERROR.
            try {
                NetworkUtils.closeSilently(mHttpUrlConnection)
                mHttpUrlConnection?.disconnect()
            } catch (ex: Exception) {
                response.mError = NetworkError(
                    NetworkError.ErrorCodes.UNKNOWN_ERROR, NetworkError.UNKNOWN_ERROR_MSG
                )
            }
        }
        return response
    }

    /**
     * Sends the request and its response out as a debug broadcast.
     *
     * @param response The response received for the current request.
     */
    private fun broadCastResponse(response: NetworkResponse) {
        val intent = Intent(DebugBroadCastManager.BroadCastActions.NETWORK_REQUEST_RESPONSE.toString())
        intent.putExtra(DebugBroadCastManager.KEY_URL, mRequest.mUrl)
        if (response.mHeaders == null) {
            val contentEncoding: String? = null
            if (contentEncoding.equals("gzip")) {
                val uncompressed = NetworkUtils.gZipUnCompress(response.responseBytes)
                intent.putExtra(DebugBroadCastManager.KEY_RESPONSE, if (uncompressed != null) String(uncompressed, Charsets.UTF_8) else null)
            }
        } else {
            intent.putExtra(DebugBroadCastManager.KEY_RESPONSE, response.response)
        }
        if (mRequest.mContentType == "application/json") {
            intent.putExtra(DebugBroadCastManager.KEY_REQUEST, mRequest.httpPostParams)
        } else if (mRequest.mContentType == "application/x-www-form-urlencoded") {
            intent.putExtra(DebugBroadCastManager.KEY_REQUEST, mRequest.httpParams)
        }
        if (response.mError != null) {
            intent.putExtra(DebugBroadCastManager.KEY_RESPONSE_CODE, response.mError!!.mErrorCode.errorCode.toString())
        } else {
            intent.putExtra(DebugBroadCastManager.KEY_RESPONSE_CODE, HttpURLConnection.HTTP_OK.toString())
        }
        DebugBroadCastManager.broadCastResponse(intent)
    }

    /**
     * To process the response from the server and store it in [NetworkResponse] object which
     * provides accessibility and helps in streaming the response to the client.
     *
     * @param response
     * Response data model object initially empty. All info related to response is to be
     * stored in this object.
     * @param isError
     * For HTTP error responses
     * @throws IOException
     * Incase of IO errors while reading data from the stream.
     */
    @Throws(IOException::class)
    private fun parseResponse(response: NetworkResponse, isError: Boolean) {
        // Parse the result
        val `is`: InputStream? =
            if(isError) mHttpUrlConnection?.errorStream else mHttpUrlConnection?.inputStream
        val buffer = if(`is` != null) NetworkUtils.toByteArray(`is`) else null
        // An empty or missing body leaves responseBytes as it was; headers are recorded in either
        // case.
        if (null != buffer && buffer.size != 0) {
            response.setResponseBytes(buffer)
        }
        response.mHeaders = mHttpUrlConnection?.headerFields
    }

    /**
     * Gets the error message if present in the server response
     */
    private fun getErrorMessage(responseString: String?): String? {
        // Returns null when the body is absent, is not a JSON object, or has no errorMessage key.
        var errorMessage: String? = null
        if (responseString != null) {
            val ERROR_KEY = "errorMessage"
            try {
                val responseJsonObject = JSONObject(responseString)
                if (responseJsonObject.has(ERROR_KEY)) {
                    errorMessage = responseJsonObject.getString(ERROR_KEY)
                }
            } catch (e: JSONException) {
                Logger.iLog(TAG, "Exception in converting the response - $e")
            }
        }
        return errorMessage
    }

    suspend fun connect(): NetworkResponse {
        var response = NetworkResponse()

        val applicationContext = SdkUtils.sApplicationContext
        // Without an application context connectivity cannot be checked, so this returns at once
        // and never retries.
        if(applicationContext == null) {
            response.mError = NetworkError(
                NetworkError.ErrorCodes.CONTEXT_UNAVAILABLE,
                "Context Not available. Hence unable to check Network Connectivity"
            )
            return response
        }
        if (NetworkUtils.isNetworkAvailable(applicationContext)) {
            // retrieveResponse handles its own failures, so these catches only see errors from
            // building the connection or writing the POST body; they release that connection. The
            // message is the exception's own and may be null.
            try {
                mHttpUrlConnection = setupConnection(mRequest)
                if (NetworkRequest.RequestType.POST == mRequest.mRequestType) {
                    val httpPostParams = mRequest.httpPostParams
                    if (null != httpPostParams) {
                        postData(httpPostParams)
                    }
                }
                response = retrieveResponse()
            } catch (e: IOException) {
                mHttpUrlConnection?.disconnect()
                response.mError = NetworkError(NetworkError.ErrorCodes.NETWORK_IO_ERROR, e.localizedMessage)
            } catch (e: Exception) {
                mHttpUrlConnection?.disconnect()
                response.mError = NetworkError(NetworkError.ErrorCodes.UNKNOWN_ERROR, e.localizedMessage)
            }
        } else {
            response.mError = NetworkError(
                NetworkError.ErrorCodes.NETWORK_UNAVAILABLE_ERROR,
                "Network not reachable currently. Please try again."
            )
        }

        // The counter is compared before it is incremented. Each instance counts its own retries.
        if(response.isError && currentRetryAttempt++ < mRequest.mRetryCount) {
            // delay suspends the coroutine instead of blocking the thread and takes milliseconds.
            delay(mRequest.mRetryInterval)
            Logger.iLog(TAG,
                "Network Request failed, Retrying attempt - $currentRetryAttempt"
            )
            // Each retry repeats the whole sequence with a new connection, including the context
            // and connectivity checks.
            return connect()
        }

        return response
    }

    companion object {
        private val TAG = NetworkConnection::class.java.simpleName
    }

}
