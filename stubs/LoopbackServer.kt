/*
 * Part of the stand-ins: a minimal HTTP/1.1 server on 127.0.0.1 at a free port, one request per
 * connection. Header names go out exactly as given (such as "Content-Encoding"), as real servers
 * send them; the JDK's own HttpServer would change their case.
 */
package ai.bellalin.stubs

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.TreeMap
import kotlin.concurrent.thread

class LoopbackServer(private val handle: (Request) -> Response) : AutoCloseable {

    class Request(val headers: Map<String, String>, val body: String)

    class Response(val status: Int, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap())

    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    val port: Int
        get() = socket.localPort

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (e: IOException) {
                    break
                }
                client.use { serve(it) }
            }
        }
    }

    private fun serve(client: Socket) {
        val input = BufferedInputStream(client.getInputStream())
        // The request line is read and dropped, so unlike a real HTTP server, the handler never
        // sees the method or path, and every path gets the same handler.
        readLine(input)
        val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        while (true) {
            val line = readLine(input)
            if (line.isEmpty()) break
            headers[line.substringBefore(':').trim()] = line.substringAfter(':').trim()
        }
        // Only Content-Length sizes the body, so a chunked body reads as empty, which HTTP/1.1
        // servers must decode.
        val body = String(input.readNBytes(headers["Content-Length"]?.toInt() ?: 0), Charsets.UTF_8)
        val response = handle(Request(headers, body))
        val head = StringBuilder("HTTP/1.1 ${response.status} Status\r\n")
        response.headers.forEach { (name, value) -> head.append("$name: $value\r\n") }
        if (response.status != 204) head.append("Content-Length: ${response.body.size}\r\n")
        head.append("Connection: close\r\n\r\n")
        client.getOutputStream().apply {
            write(head.toString().toByteArray())
            if (response.status != 204) write(response.body)
            flush()
        }
    }

    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1 || c == '\n'.code) return line.toString()
            if (c != '\r'.code) line.append(c.toChar())
        }
    }

    override fun close() = socket.close()
}
