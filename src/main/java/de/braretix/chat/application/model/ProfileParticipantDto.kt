package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.model.PermissionType

data class ProfileParticipantDto(
    val profile: ProfileDto,
    override val permissionType: PermissionType,
) : ParticipantDto {
    companion object {
        /**
         * Only the permission type is taken from the participant; the profile must already be
         * resolved.
         */
        fun toProfileParticipantDto(profile: ProfileDto, participant: ChatParticipant) =
            ProfileParticipantDto(profile, participant.permissionType)
    }
}
