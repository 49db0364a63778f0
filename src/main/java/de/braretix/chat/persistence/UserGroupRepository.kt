/*
 * Spring Data repository for user group rows, keyed by their canonical id string.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbUserGroup
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface UserGroupRepository : JpaRepository<DbUserGroup, String> {
    /**
     * Derived query on the tenant and the all-users flag; returns null when the tenant has no such
     * group.
     */
    fun findOneByTenantIdAndIsAllTenantUsersGroupTrue(tenantId: UUID): DbUserGroup?
}
