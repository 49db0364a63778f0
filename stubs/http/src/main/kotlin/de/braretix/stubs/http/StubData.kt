// Stands in for the platform's master data: the one data file (stubs/data.json) every HTTP stand-in reads.
package de.braretix.stubs.http

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import java.util.UUID

val json = jacksonObjectMapper()
    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

data class StubData(
    val profiles: List<StubProfile>,
    val userGroups: List<StubUserGroup>,
    val xmpp: StubXmpp,
    val grants: Map<String, Set<String>>,
    val unreadSocialNotifications: Map<String, Int>,
) {
    val tenantIds: Set<UUID> get() = profiles.mapTo(LinkedHashSet()) { it.tenantId }

    companion object {
        fun read(path: String): StubData = json.readValue(File(path))
    }
}

data class StubProfile(
    val id: Long,
    val tenantId: UUID,
    val firstName: String,
    val lastName: String,
    val status: String,
) {
    val canonicalId: String get() = "PROFILE,$id"
}

data class StubUserGroup(
    val id: UUID,
    val tenantId: UUID,
    val name: String,
    val isAllTenantUsersGroup: Boolean = false,
    val members: List<Long>,
) {
    val canonicalId: String get() = "USER_GROUP,$id"
}

data class StubXmpp(
    val domain: String,
    val onlineProfiles: List<Long>,
)
