/*
 * A named group of profiles within a tenant. isAllTenantUsersGroup marks the tenant-wide group.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import java.time.Instant

data class UserGroup(
    val id: UserGroupId,
    val tenantId: TenantId,
    val name: String,
    val isAllTenantUsersGroup: Boolean,
    val createdAt: Instant,
    val updatedAt: Instant,
)
