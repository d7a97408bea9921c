/*
 * Describes one HTTP request (method, URL, parameters as a string map or a JSON object, content
 * type, timeouts, redirect flag, headers and retry settings) and turns it into wire form. The map
 * parameters are URL-encoded once by httpParams, which both getUrlWithGetParams and the
 * form-encoded branch of httpPostParams reuse. Headers and map parameters pass through
 * NetworkUtils.sanitizeMap each time they are read.
 */
package ai.bellalin.common.core.networks

import ai.bellalin.common.core.utils.NetworkUtils
import ai.bellalin.common.utils.Logger
import org.json.JSONException
import org.json.JSONObject

open class NetworkRequest(
    var mRequestType: RequestType,
    var mUrl: String,
    var mReqParamsMap: Map<String, String>? = null,
    var mReqParamsJson: JSONObject?,
    var mContentType: String ="application/json",
    var mReadTimeOut: Int = 60000,
    var mConnectionTimeOut: Int = 60000,
    var mRedirect: Boolean = true,
    var mHeaders: Map<String, String>? = null,
    var mRetryCount: Int = 0,
    var mRetryInterval: Long = 0L
) {
    enum class RequestType {
        POST, GET
    }
    
    fun getHttpHeaders(): Map<String, String>? {
        NetworkUtils.sanitizeMap(mHeaders)
        return mHeaders
    }

    /**
     * Appends the encoded map parameters to mUrl, adding "?" or "&" only when needed; for example
     * "/ads" with "k=v" gives "/ads?k=v", and "/ads?b=1" gives "/ads?b=1&k=v".
     */
    fun getUrlWithGetParams(): String {
        var url = mUrl
        val requestParams = httpParams
        // A null or blank parameter string leaves the URL unchanged.
        if (requestParams != null && requestParams.trim().isNotEmpty()) {
            if (!url.contains("?")) {
                url += "?"
            }
            if (!url.endsWith("&") && !url.endsWith("?")) {
                url += "&"
            }
            url = url + requestParams
        }
        return url
    }

    /**
     * Picks the body by content type: the encoded map for form encoding, the JSON text for JSON,
     * and null for any other type.
     */
    val httpPostParams: String?
        get() {
            val requestParams: String? =
                if (mContentType.equals("application/x-www-form-urlencoded")) {
                    httpParams
                } else if (mContentType.equals("application/json")) {
                    try {
                        mReqParamsJson.toString()
                    } catch (ex: JSONException) {
                        Logger.iLog(
                            TAG,
                            "Invalid format of postBody received. Hence no payload will be sent"
                        )
                        null
                    }
                } else {
                    null
                }
            return requestParams
        }

    val httpParams: String?
        get() {
            NetworkUtils.sanitizeMap(mReqParamsMap)
            Logger.iLog(TAG, "Request params: " + mReqParamsMap.toString())
            var httpParams: String? = null
            val params = mReqParamsMap
            if (params != null) {
                // Parameter pairs are joined with "&" as the delimiter.
                httpParams =
                    NetworkUtils.encodeMapAndConvertToDelimitedString(params, "&")
            }
            return httpParams
        }

    companion object {
        private val TAG = NetworkRequest::class.java.simpleName
    }

}
