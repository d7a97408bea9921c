/*
 * Stand-in for the SDK's config backend (the maker's ad-platform server, which can't be had here).
 * An HTTP server on 127.0.0.1 at a free port that serves the config contents of stubs/configs.json:
 * each requested type it holds comes back with status 200 and its content, or 304 when the
 * request's lastUpdatedTs is not older than the data's updatedTs; other types are left out. A
 * config url given as SERVER_URL in the data is served as this stand-in's own url.
 */
package ai.bellalin.stubs

import org.json.JSONArray
import org.json.JSONObject

class ConfigServer(private val data: JSONObject = load()) : AutoCloseable {

    /** The request bodies received, oldest first. */
    val requests: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())

    private val server = LoopbackServer { request ->
        val body = JSONObject(request.body)
        requests.add(body)
        val updatedTs = data.getLong("updatedTs")
        val contents = data.getJSONObject("configs")
        val answer = JSONArray()
        val asked = body.optJSONArray("configs") ?: JSONArray()
        for (i in 0 until asked.length()) {
            val type = asked.getJSONObject(i).getString("type")
            if (!contents.has(type)) continue
            val entry = JSONObject().put("type", type)
            if (asked.getJSONObject(i).optLong("lastUpdatedTs") >= updatedTs) {
                entry.put("status", 304)
            } else {
                val content = contents.getJSONObject(type).toString().replace("SERVER_URL", url)
                entry.put("status", 200).put("content", JSONObject(content))
            }
            answer.put(entry)
        }
        LoopbackServer.Response(200, JSONObject().put("configs", answer).toString().toByteArray(),
            mapOf("Content-Type" to "application/json"))
    }

    val url: String
        get() = "http://127.0.0.1:${server.port}/configs"

    override fun close() = server.close()

    companion object {
        fun load(): JSONObject = JSONObject(
            ConfigServer::class.java.getResource("/configs.json")!!.readText()
        )
    }
}
