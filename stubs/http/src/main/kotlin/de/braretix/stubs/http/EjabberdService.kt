// Stands in for the ejabberd REST API over HTTPS (port 5443; key pair in stubs/run/ejabberd.p12, made by stubs/start):
// send_message and send_stanza answer 0 and log what they got; connected_users lists the JIDs of the data file's
// online users.
package de.braretix.stubs.http

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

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
                        respondJson(0)
                    }
                    "connected_users" -> respondJson(data.xmpp.onlineProfiles.map { "$it@${data.xmpp.domain}/$RESOURCE" })
                    else -> notFound()
                }
            }
        }
    }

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
    }
}
