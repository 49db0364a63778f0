// Stands in for the permission client library: a role of the permission model in its canonical string form.
package de.braretix.permission.client.model

import java.util.UUID

data class Role(val value: String) {
    fun asString(): String = value

    override fun toString(): String = value

    companion object {
        fun itemRole(name: String, itemId: String) = Role("$name@$itemId")

        fun tenantRole(tenantId: UUID) = Role("TENANT,$tenantId")

        fun userGroupRole(userGroupId: UUID) = Role("USER_GROUP,$userGroupId")

        fun profileRole(profileId: Long) = Role("PROFILE,$profileId")
    }
}
