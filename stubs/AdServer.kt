/*
 * Stand-in for the ad server (an ad service is not rebuilt here). An HTTP server on 127.0.0.1 at a
 * free port: a POSTed ad request gets an ad whose requestId is the request's ext.sdk.rid, gzipped
 * when the request accepts gzip; or, when a test sets status or body, that status and body.
 */
package ai.bellalin.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream

class AdServer : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    @Volatile var status = 200
    @Volatile var body: String? = null

    /** The request headers of each request received, oldest first. */
    val requestHeaders: MutableList<Map<String, List<String>>> = java.util.Collections.synchronizedList(mutableListOf())

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/ads"

    init {
        server.createContext("/ads") { exchange ->
            val request = JSONObject(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
            requestHeaders.add(exchange.requestHeaders.toMap())
            var bytes = (body ?: JSONObject()
                .put("requestId", request.getJSONObject("ext").getJSONObject("sdk").getString("rid"))
                .put("adm", "<div>ad</div>")
                .toString()).toByteArray()
            if (status == 200 && exchange.requestHeaders["Accept-Encoding"]?.any { "gzip" in it } == true) {
                bytes = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
                exchange.responseHeaders.add("Content-Encoding", "gzip")
            }
            if (status == 204) bytes = ByteArray(0)
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
