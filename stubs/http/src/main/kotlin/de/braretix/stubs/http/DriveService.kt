// Stands in for the platform's drive service (port 8094): the calls DriveService makes (tmp/upload multipart,
// tmp/move, file/{id}/delete, previews/preview/{id}/accessToken), whatever path prefix the settings give;
// keeps the files in memory.
package de.braretix.stubs.http

import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class DriveService(port: Int) {
    private val server = httpServer(port)
    private val files = ConcurrentHashMap<String, StoredFile>()

    class StoredFile(
        val name: String,
        val contentType: String,
        val content: ByteArray,
        @Volatile var targetItemId: String? = null,
    )

    init {
        server.createContext("/") { exchange ->
            exchange.handle(NAME) {
                val path = requestURI.path.trimEnd('/')
                val id = ID_PATH.find(path)?.groupValues?.get(2)
                when {
                    requestMethod == "POST" && path.endsWith("/tmp/upload") -> upload()
                    requestMethod == "POST" && path.endsWith("/tmp/move") -> move()
                    requestMethod == "DELETE" && id != null && path.endsWith("/file/$id/delete") -> delete(id)
                    requestMethod == "GET" && id != null && path.endsWith("/previews/preview/$id/accessToken") -> accessToken(id)
                    else -> notFound()
                }
            }
        }
    }

    fun start() = server.start().also { log(NAME, "listening on ${server.address.port}") }

    private fun HttpExchange.upload() {
        val parts = parseMultipart(requestHeaders.getFirst("Content-Type") ?: "", bodyBytes())
        val ownerId = parts.firstOrNull { it.name == "ownerId" }?.let { String(it.content) } ?: ""
        val uploaded = parts.filter { it.name == "files" }.map { part ->
            val id = UUID.randomUUID().toString()
            val file = StoredFile(part.fileName ?: id, part.contentType ?: "application/octet-stream", part.content)
            files[id] = file
            mapOf("id" to id, "name" to file.name, "contentType" to file.contentType, "size" to file.content.size)
        }
        log(NAME, "uploaded temporary files $uploaded for owner $ownerId")
        respondJson(uploaded)
    }

    private fun HttpExchange.move() {
        val request: MoveRequest = json.readValue(bodyBytes())
        val unknown = request.tempFileIds.filter { !files.containsKey(it) }
        if (unknown.isNotEmpty()) return respond(404, "text/plain", "unknown temporary files $unknown")
        request.tempFileIds.forEach { files.getValue(it).targetItemId = request.targetItemId }
        log(NAME, "moved ${request.tempFileIds} to ${request.targetItemId}")
        respond(200, "text/plain", "")
    }

    private fun HttpExchange.delete(id: String) {
        if (files.remove(id) == null) return respond(404, "text/plain", "unknown file $id")
        log(NAME, "deleted $id by ${queryParams()["deletingUser"]}")
        respond(200, "text/plain", "")
    }

    private fun HttpExchange.accessToken(id: String) {
        if (!files.containsKey(id)) return respond(404, "text/plain", "unknown file $id")
        respondJson(UUID.nameUUIDFromBytes("preview-$id".toByteArray()).toString())
    }

    data class MoveRequest(val targetItemId: String, val tempFileIds: List<String>)

    class Part(val name: String, val fileName: String?, val contentType: String?, val content: ByteArray)

    // multipart/form-data, read byte for byte through ISO-8859-1
    private fun parseMultipart(contentType: String, body: ByteArray): List<Part> {
        val boundary = contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() }
            ?: error("no multipart boundary in '$contentType'")
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.map { section ->
            val headers = section.removePrefix("\r\n").substringBefore("\r\n\r\n")
            val content = section.removePrefix("\r\n").substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) } ?: ""
            Part(
                name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: "",
                fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                    ?.let { decodeEncodedWords(String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)) },
                contentType = headers.lines().firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }
                    ?.substringAfter(':')?.trim(),
                content = content.toByteArray(Charsets.ISO_8859_1),
            )
        }
    }

    // RFC 2047 encoded words (=?UTF-8?Q?...?=, =?UTF-8?B?...?=), which Spring's multipart writer uses for file names
    private fun decodeEncodedWords(text: String): String = ENCODED_WORD.replace(text) { match ->
        val (charsetName, encoding, encoded) = match.destructured
        val bytes = if (encoding.equals("B", ignoreCase = true)) {
            java.util.Base64.getDecoder().decode(encoded)
        } else {
            Regex("=([0-9A-Fa-f]{2})|(.)").findAll(encoded).map { m ->
                m.groupValues[1].takeIf { it.isNotEmpty() }?.toInt(16)?.toByte()
                    ?: m.groupValues[2].replace('_', ' ')[0].code.toByte()
            }.toList().toByteArray()
        }
        String(bytes, java.nio.charset.Charset.forName(charsetName))
    }

    companion object {
        const val NAME = "drive"
        private val ENCODED_WORD = Regex("""=\?([^?]+)\?([QqBb])\?([^?]*)\?=""")
        private val ID_PATH = Regex("/(file|preview)/([^/]+)/")
    }
}
