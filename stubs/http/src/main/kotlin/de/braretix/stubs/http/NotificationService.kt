// Stands in for the platform's notification service (port 8096): unread social notification counts per profile,
// from the data file.
package de.braretix.stubs.http

class NotificationService(port: Int, private val data: StubData) {
    private val server = httpServer(port)

    init {
        server.createContext("/internal/notifications/unread-count") { exchange ->
            exchange.handle(NAME) {
                if (requestMethod != "GET") return@handle notFound()
                val profileIds = queryParams()["profileId"].orEmpty()
                respondJson(profileIds.associateWith { data.unreadSocialNotifications[it] ?: 0 })
            }
        }
    }

    fun start() = server.start().also { log(NAME, "listening on ${server.address.port}") }

    companion object {
        const val NAME = "notification"
    }
}
