// Shared plumbing of the stand-in servers in stubs/ (no server of its own): an HTTP server on 127.0.0.1 and a
// free port (the JDK's com.sun.net.httpserver, started in-process), request/reply helpers and the data folder
// stubs/data that every stand-in answers from.
package com.lorverix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

abstract class StandIn {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Base URL, no trailing slash. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Answers one request; null means 404. */
    protected abstract fun handle(call: Call): Reply?

    init {
        server.createContext("/") { ex ->
            val reply = try {
                handle(Call(ex)) ?: err(404, "not_found", "Nothing here.")
            } catch (e: Exception) {
                err(500, "server_error", e.toString())
            }
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.set("Content-Type", reply.type)
            val length = when {
                ex.requestMethod == "HEAD" || reply.body.isEmpty() -> -1L
                reply.chunked -> 0L
                else -> reply.body.size.toLong()
            }
            ex.sendResponseHeaders(reply.status, length)
            if (length >= 0) ex.responseBody.write(reply.body, 0, reply.cutAfter?.coerceIn(0, reply.body.size) ?: reply.body.size)
            // After a cut the server drops the connection short of the declared length.
            runCatching { ex.close() }
        }
        // Daemon threads: a test JVM never waits on a stand-in.
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, javaClass.simpleName).apply { isDaemon = true } }
        server.start()
    }

    fun stop() = server.stop(0)
}

class Call(ex: HttpExchange) {
    val method: String = ex.requestMethod
    /** Path segments as sent (still percent-encoded); [seg] decodes one. */
    val raw: List<String> = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
    val query: Map<String, String> = pairs(ex.requestURI.rawQuery.orEmpty())
    private val headers = ex.requestHeaders
    val body: String = ex.requestBody.readBytes().decodeToString()

    fun seg(i: Int): String? = raw.getOrNull(i)?.let(::decode)
    fun header(name: String): String? = headers.getFirst(name)
    fun cookie(name: String): String? = headers["Cookie"].orEmpty().flatMap { it.split(';') }
        .map { it.trim() }.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    /** The JSON object body, or an empty object when it isn't one. */
    fun json(): JsonObject = runCatching { Json.parseToJsonElement(body) as JsonObject }.getOrElse { JsonObject(emptyMap()) }
}

/** [chunked]: no Content-Length; [cutAfter]: stop after that many bytes of the body, short of the declared length. */
data class Reply(
    val status: Int,
    val body: ByteArray,
    val type: String,
    val headers: List<Pair<String, String>> = emptyList(),
    val chunked: Boolean = false,
    val cutAfter: Int? = null,
)

fun json(el: JsonElement, status: Int = 200, headers: List<Pair<String, String>> = emptyList()) =
    Reply(status, el.toString().toByteArray(), "application/json; charset=utf-8", headers)

fun err(status: Int, code: String, message: String, headers: List<Pair<String, String>> = emptyList()) =
    json(buildJsonObject { put("error", code); put("message", message) }, status, headers)

/** Percent-decoding that keeps '+' (path segments and the addon protocol's extras are not form-encoded). */
fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

/** `k=v&k=v` → map, each side decoded; used for query strings and the addon protocol's extras segment. */
fun pairs(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }
    .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

/** stubs/data, found from the working directory (Maven runs in the project folder) or -Dlorverix.stubs.data. */
object StubData {
    val dir: File by lazy {
        System.getProperty("lorverix.stubs.data")?.let(::File)
            ?: generateSequence(File("").absoluteFile) { it.parentFile }.map { File(it, "stubs/data") }
                .firstOrNull { it.isDirectory }
            ?: error("stubs/data not found from ${File("").absolutePath}")
    }

    fun file(name: String) = File(dir, name)
    fun json(name: String): JsonObject = Json.parseToJsonElement(file(name).readText()) as JsonObject
}
