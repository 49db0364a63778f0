/*
 * Wraps a UUID as a user group identifier that serves both as a participant and as a permission
 * role, uses its canonical id as the permission item id and maps to a user group role.
 */
package de.braretix.chat.model

import de.braretix.permission.client.model.Role
import java.util.UUID

class UserGroupId(value: UUID) : UuidId(), ParticipantId, PermissionRole {
    override val value = value
    override val type: String get() = TYPE
    override fun toPermissionItemId(): String = toCanonicalId()
    override fun toRole(): Role = Role.userGroupRole(value)
    
    companion object {
        const val TYPE = "USER_GROUP"
        
        fun fromCanonicalId(canonicalId: String): UserGroupId =
            UuidId.fromCanonicalId(canonicalId, ::UserGroupId)
    }
}
