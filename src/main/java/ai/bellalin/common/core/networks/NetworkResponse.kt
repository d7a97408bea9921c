/*
 * Holds the outcome of a network call: an optional error, response headers, content length and the
 * raw body bytes. The body is copied both when it is stored and when it is read as bytes, so
 * callers never share the internal array. isError depends only on whether mError is set.
 */
package ai.bellalin.common.core.networks

import java.io.UnsupportedEncodingException

class NetworkResponse {

    var mError: NetworkError? = null
    var mHeaders: Map<String, List<String>>? = null
    var contentLength: Int = 0
    internal var mResponseBytes: ByteArray? = null
    private var mResponse: String? = null

    val isError: Boolean
        get() = mError != null

    /**
     * Decodes the stored bytes as UTF-8 on every read and caches the text in mResponse; missing
     * bytes, empty bytes or a decoding failure all give empty text.
     */
    val response: String
        get() {
            val localResponseBytes = mResponseBytes
            var localResponse =  ""
            if (localResponseBytes != null){
                localResponse = if (localResponseBytes.isEmpty()) ""
                else try {
                    String(localResponseBytes, Charsets.UTF_8)
                }catch (e: UnsupportedEncodingException){
                    ""
                }
                mResponse = localResponse
                return localResponse
            }
            return ""
        }
    /**
     * Returns a new zero-length array when no bytes or empty bytes are stored.
     */
    val responseBytes: ByteArray
        get(){
            if (!(mResponseBytes == null || mResponseBytes!!.isEmpty())){
                return ByteArray(mResponseBytes!!.size).apply {
                    System.arraycopy(mResponseBytes!!, 0, this, 0, mResponseBytes!!.size)
                }
            }
            return ByteArray(0)
        }

    fun setResponseBytes(data: ByteArray){
        if (data.isEmpty()){
            mResponseBytes = ByteArray(0)
        }else{
            mResponseBytes = ByteArray(data.size)
            System.arraycopy(data, 0, mResponseBytes!!, 0, data.size)
        }
    }
}
