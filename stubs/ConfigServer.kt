/*
 * Stand-in for the SDK's config backend (the maker's ad-platform server, which can't be had here).
 * An HTTP server on 127.0.0.1 at a free port that serves the config contents of stubs/configs.json:
 * each requested type it holds comes back with status 200 and its content, or 304 when the
 * request's lastUpdatedTs is not older than the data's updatedTs; other types are left out.
 */
package ai.bellalin.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

class ConfigServer(private val data: JSONObject = load()) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The request bodies received, oldest first. */
    val requests: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/configs"

    init {
        server.createContext("/configs") { exchange ->
            val request = JSONObject(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
            requests.add(request)
            val updatedTs = data.getLong("updatedTs")
            val contents = data.getJSONObject("configs")
            val answer = JSONArray()
            val asked = request.optJSONArray("configs") ?: JSONArray()
            for (i in 0 until asked.length()) {
                val type = asked.getJSONObject(i).getString("type")
                if (!contents.has(type)) continue
                val entry = JSONObject().put("type", type)
                if (asked.getJSONObject(i).optLong("lastUpdatedTs") >= updatedTs) {
                    entry.put("status", 304)
                } else {
                    entry.put("status", 200).put("content", contents.getJSONObject(type))
                }
                answer.put(entry)
            }
            val body = JSONObject().put("configs", answer).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        fun load(): JSONObject = JSONObject(
            ConfigServer::class.java.getResource("/configs.json")!!.readText()
        )
    }
}
