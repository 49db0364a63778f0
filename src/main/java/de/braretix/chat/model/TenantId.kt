/*
 * Wraps a UUID as a tenant identifier of type TENANT that uses its canonical id as the permission
 * item id and maps to a tenant role.
 */
package de.braretix.chat.model

import de.braretix.permission.client.model.Role
import java.util.UUID

class TenantId(value: UUID) : UuidId(), PermissionRole {
    override val value = value
    override val type: String get() = "TENANT"
    override fun toPermissionItemId(): String = toCanonicalId()
    override fun toRole(): Role = Role.tenantRole(value)
    
    companion object {
        fun fromCanonicalId(canonicalId: String): TenantId =
            UuidId.fromCanonicalId(canonicalId, ::TenantId)
    }
}
