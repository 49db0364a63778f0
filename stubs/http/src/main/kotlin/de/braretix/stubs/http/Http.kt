// Stands in for the platform services' HTTP plumbing: small helpers the stand-in servers share (JDK HttpServer).
package de.braretix.stubs.http

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

fun log(service: String, message: String) = println("[$service] $message")

fun httpServer(port: Int): HttpServer =
    HttpServer.create(InetSocketAddress("localhost", port), 0).apply { executor = Executors.newCachedThreadPool() }

/** Runs [handler]; answers 500 with the error's message when it throws. */
fun HttpExchange.handle(service: String, handler: HttpExchange.() -> Unit) {
    try {
        handler()
    } catch (e: Exception) {
        log(service, "$requestMethod $requestURI failed: $e")
        runCatching { respond(500, "text/plain", e.toString()) }
    } finally {
        close()
    }
}

fun HttpExchange.respond(status: Int, contentType: String, body: String) {
    val bytes = body.toByteArray()
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
}

fun HttpExchange.respondJson(value: Any?, status: Int = 200) =
    respond(status, "application/json", json.writeValueAsString(value))

fun HttpExchange.notFound() = respond(404, "text/plain", "no such path: $requestMethod ${requestURI.path}")

fun HttpExchange.bodyBytes(): ByteArray = requestBody.readBytes()

fun HttpExchange.bodyText(): String = String(bodyBytes())

fun HttpExchange.queryParams(): Map<String, List<String>> =
    (requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .map { it.split('=', limit = 2) }
        .groupBy({ URLDecoder.decode(it[0], Charsets.UTF_8) }, { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) })
