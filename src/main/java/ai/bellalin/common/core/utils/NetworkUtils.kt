/*
 * Holds the static helpers of the HTTP layer: a connectivity check, closing streams and
 * connections without throwing, reading and gunzipping bodies, and building an encoded key=value
 * string from a map. Close and decompress failures are logged through Logger and swallowed, so
 * callers get nothing or null instead of an exception. toByteArray is the one helper that lets
 * IOException through to its caller.
 */
package ai.bellalin.common.core.utils

import ai.bellalin.common.utils.Logger
import android.content.Context
import android.net.ConnectivityManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.zip.GZIPInputStream

object NetworkUtils {

    private val TAG = NetworkUtils::class.java.simpleName

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    fun closeSilently(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            Logger.iLog(TAG, "Exception in closing the stream", e)
        }
    }

    /**
     * Closes the connection's streams; a stream that cannot be had is skipped.
     */
    fun closeSilently(connection: HttpURLConnection?) {
        connection ?: return
        // errorStream is closed first because it returns null rather than throwing when there is
        // no error body.
        closeSilently(connection.errorStream)
        try {
            // inputStream throws IOException for an error status or a failed connection, so that
            // case is caught and logged instead of ending the cleanup.
            closeSilently(connection.inputStream)
        } catch (e: IOException) {
            Logger.iLog(TAG, "No input stream to close", e)
        }
    }

    @Throws(IOException::class)
    fun toByteArray(inputStream: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        inputStream.copyTo(output)
        return output.toByteArray()
    }

    /**
     * Null when the bytes are not valid gzip data.
     */
    fun gZipUnCompress(bytes: ByteArray?): ByteArray? {
        bytes ?: return null
        return try {
            // use closes the GZIP stream even when reading fails. Non-gzip, truncated or empty
            // input raises an IOException such as ZipException or EOFException, so the method
            // returns null.
            GZIPInputStream(ByteArrayInputStream(bytes)).use { toByteArray(it) }
        } catch (e: IOException) {
            Logger.iLog(TAG, "Exception in decompressing the response", e)
            null
        }
    }

    /**
     * Drops the entries whose key is blank or whose value is null, when the map can be changed.
     */
    fun sanitizeMap(map: Map<String, String?>?) {
        (map as? MutableMap<String, String?>)?.entries?.removeAll { it.key.isBlank() || it.value == null }
    }

    /**
     * Each key and value is URL-encoded as UTF-8 and a null value becomes empty, so {"a b": null,
     * "c": "d"} joined with "&" gives "a+b=&c=d". An empty map gives an empty string.
     */
    fun encodeMapAndConvertToDelimitedString(map: Map<String, String?>, delimiter: String): String {
        return map.entries.joinToString(delimiter) {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value.orEmpty(), "UTF-8")
        }
    }
}
