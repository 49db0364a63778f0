/*
 * User group as carried in Kafka events, convertible to the business UserGroup.
 */
package de.braretix.chat.kafka.model

import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import java.time.Clock

data class KafkaUserGroup(
    val id: UserGroupId,
    val tenantId: TenantId,
    val name: String,
    val isAllTenantUsersGroup: Boolean = false,
) {
    companion object {
        /**
         * Reads the clock once, so createdAt and updatedAt are always equal, both set to the time
         * of conversion rather than any time from the event.
         */
        fun KafkaUserGroup.toUserGroup(clock: Clock): UserGroup {
            val now = clock.instant()
            return UserGroup(
                id = id,
                tenantId = tenantId,
                name = name,
                isAllTenantUsersGroup = isAllTenantUsersGroup,
                createdAt = now,
                updatedAt = now,
            )
        }
    }
}
