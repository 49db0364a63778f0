package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.model.PermissionType

data class UserGroupParticipantDto(
    val userGroup: UserGroupDto,
    override val permissionType: PermissionType,
) : ParticipantDto {
    companion object {
        /**
         * Only the permission type is taken from the participant; the group must already be
         * resolved.
         */
        fun toUserGroupParticipantDto(userGroup: UserGroupDto, participant: ChatParticipant) =
            UserGroupParticipantDto(userGroup, participant.permissionType)
    }
}
