// Stands in for the ejabberd REST API over HTTPS (port 5443; key pair in stubs/run/ejabberd.p12, made by stubs/start):
// send_message and send_stanza log what they got and answer 0, or 1 (ejabberd's failed rescode) for a malformed
// `from`/`to` JID or a stanza that is not well-formed XML; connected_users lists the JIDs of the data file's online users.
package de.braretix.stubs.http

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.StringReader
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

class EjabberdService(port: Int, private val data: StubData, keyStore: File, password: CharArray) {
    private val server = HttpsServer.create(InetSocketAddress("localhost", port), 0).apply {
        executor = Executors.newCachedThreadPool()
        httpsConfigurator = HttpsConfigurator(sslContext(keyStore, password))
    }

    init {
        server.createContext("/api/") { exchange ->
            exchange.handle(NAME) {
                val body = bodyText()
                when (requestURI.path.removePrefix("/api/").trimEnd('/')) {
                    "send_message", "send_stanza" -> {
                        log(NAME, "${requestURI.path}: $body")
                        respondJson(if (isValid(json.readTree(body))) 0 else 1)
                    }
                    "connected_users" -> respondJson(data.xmpp.onlineProfiles.map { "$it@${data.xmpp.domain}/$RESOURCE" })
                    else -> notFound()
                }
            }
        }
    }

    private fun isValid(request: JsonNode) =
        listOf("from", "to").all { request[it]?.asText()?.let(::isJid) == true } &&
            request["stanza"]?.asText()?.let(::isWellFormed) != false

    // domainpart: letters, digits, dots and hyphens; localpart without the characters RFC 7622 prohibits there
    private fun isJid(jid: String): Boolean {
        val bare = jid.substringBefore('/')
        return DOMAIN.matches(bare.substringAfter('@')) && bare.substringBefore('@', "").none { it in "\"&'/:<>@ " }
    }

    private fun isWellFormed(xml: String) =
        runCatching { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml))) }.isSuccess

    fun start() = server.start().also { log(NAME, "listening on ${server.address.port} (HTTPS)") }

    private fun sslContext(keyStore: File, password: CharArray): SSLContext {
        val store = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(store, password) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }

    companion object {
        const val NAME = "ejabberd"
        private const val RESOURCE = "stub"
        private val DOMAIN = Regex("[\\p{L}\\p{N}.-]+")
    }
}
