// Stands in for the platform's permission service (port 8093): answers role checks from the data file's grants
// (role "ACTION@ITEM" -> holders: profiles, user groups, tenants); NOT_FOUND for an item it does not know.
package de.braretix.stubs.http

import com.fasterxml.jackson.module.kotlin.readValue

class PermissionService(port: Int, private val data: StubData) {
    private val server = httpServer(port)

    // the items of the grants, and every tenant and its chat app
    private val knownItems: Set<String> =
        data.grants.keys.mapTo(HashSet(), ::itemOf) +
            data.tenantIds.flatMap { listOf("TENANT,$it", "APP,chat_$it") }

    init {
        server.createContext("/internal/permissions/check") { exchange ->
            exchange.handle(NAME) {
                if (requestMethod != "POST") return@handle notFound()
                val request: CheckRequest = json.readValue(bodyBytes())
                val answer = request.roles.associateWith { role -> check(role, request.holders) }
                log(NAME, "check ${request.holders} -> $answer")
                respondJson(answer)
            }
        }
    }

    fun start() = server.start().also { log(NAME, "listening on ${server.address.port}") }

    data class CheckRequest(val holders: Set<String>, val roles: Set<String>)

    private fun check(role: String, holders: Set<String>): String = when {
        itemOf(role) !in knownItems -> "NOT_FOUND"
        data.grants[role].orEmpty().any(holders::contains) -> "OK"
        else -> "NOT_ALLOWED"
    }

    private fun itemOf(role: String) = role.substringAfter('@')

    companion object {
        const val NAME = "permission"
    }
}
