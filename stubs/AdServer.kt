/*
 * Stand-in for the ad server (an ad service is not rebuilt here). An HTTP server on 127.0.0.1 at a
 * free port: a POSTed ad request gets an ad whose requestId is the request's ext.sdk.rid, gzipped
 * when the request accepts gzip; or, when a test sets status or body, that status and body.
 */
package ai.bellalin.stubs

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

class AdServer : AutoCloseable {

    @Volatile var status = 200
    @Volatile var body: String? = null

    /** The headers of each request received, oldest first. */
    val requestHeaders: MutableList<Map<String, String>> = java.util.Collections.synchronizedList(mutableListOf())

    private val server = LoopbackServer { request ->
        requestHeaders.add(request.headers)
        val ad = body ?: JSONObject()
            .put("requestId", JSONObject(request.body).getJSONObject("ext").getJSONObject("sdk").getString("rid"))
            .put("adm", "<div>ad</div>")
            .toString()
        if (status == 200 && request.headers["Accept-Encoding"]?.contains("gzip") == true) {
            val gzipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(ad.toByteArray()) } }
            LoopbackServer.Response(200, gzipped.toByteArray(), mapOf("Content-Encoding" to "gzip"))
        } else {
            LoopbackServer.Response(status, ad.toByteArray())
        }
    }

    val url: String
        get() = "http://127.0.0.1:${server.port}/ads"

    override fun close() = server.close()
}
