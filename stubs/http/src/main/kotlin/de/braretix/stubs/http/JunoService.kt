// Stands in for Juno, the licence and push-notification server (port 8095): no licence is valid here, so `login`
// always refuses with 401 and the error code LICENSE_INVALID that JunoRestClientService reads.
package de.braretix.stubs.http

class JunoService(port: Int) {
    private val server = httpServer(port)

    init {
        server.createContext("/") { exchange ->
            exchange.handle(NAME) {
                val body = bodyText()
                log(NAME, "$requestMethod ${requestURI.path} refused (${body.length} bytes)")
                if (requestURI.path.endsWith("/login")) respondJson("LICENSE_INVALID", status = 401) else notFound()
            }
        }
    }

    fun start() = server.start().also { log(NAME, "listening on ${server.address.port}") }

    companion object {
        const val NAME = "juno"
    }
}
