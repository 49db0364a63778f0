/*
 * User group row keyed by canonical group id, with mappers to and from the domain UserGroup;
 * isAllTenantUsersGroup marks the group that UserGroupRepository looks up per tenant.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "UserGroup")
data class DbUserGroup(
    @Id
    var id: String,
    var tenantId: UUID,
    var name: String,
    var isAllTenantUsersGroup: Boolean,
) : DbAuditModel() {
    companion object {
        /**
         * Copies the domain timestamps so that onPersist keeps them.
         */
        fun UserGroup.toDbUserGroup(): DbUserGroup =
            DbUserGroup(
                id = id.toCanonicalId(),
                tenantId = tenantId.value,
                name = name,
                isAllTenantUsersGroup = isAllTenantUsersGroup,
            ).apply {
                createdAt = this@toDbUserGroup.createdAt
                updatedAt = this@toDbUserGroup.updatedAt
            }

        /**
         * Throws IllegalStateException if either timestamp is still null, as on an entity not yet
         * persisted.
         */
        fun DbUserGroup.toUserGroup(): UserGroup =
            UserGroup(
                id = UserGroupId.fromCanonicalId(id),
                tenantId = TenantId(tenantId),
                name = name,
                isAllTenantUsersGroup = isAllTenantUsersGroup,
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt),
            )
    }
}
