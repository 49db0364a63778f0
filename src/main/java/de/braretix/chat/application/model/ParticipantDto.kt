package de.braretix.chat.application.model

import de.braretix.chat.model.PermissionType

/**
 * Sealed; its implementations are a profile participant and a user group participant, each
 * carrying a permission type.
 */
sealed interface ParticipantDto {
    val permissionType: PermissionType
}
