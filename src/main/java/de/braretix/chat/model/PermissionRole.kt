package de.braretix.chat.model

import de.braretix.permission.client.model.Role

interface PermissionRole {
    fun toPermissionItemId(): String

    fun toRole(): Role

    fun toActionRole(action: PermissionAction): Role = Role.itemRole(action.name, toPermissionItemId())
}
