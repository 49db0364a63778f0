/*
 * Plain, non-entity holder of a participant's columns with nullable timestamps, converted to the
 * domain ChatParticipant.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import java.time.Instant
import java.util.UUID

data class DbChatParticipantDto(
    val chatId: UUID,
    val participantId: String,
    val permissionType: PermissionType,
    val createdAt: Instant?,
    val updatedAt: Instant?,
) {
    companion object {
        /**
         * participantId is parsed with ParticipantId.fromCanonicalId; a null timestamp on either
         * side makes checkNotNull throw IllegalStateException.
         */
        fun toChatParticipant(participant: DbChatParticipantDto): ChatParticipant =
            ChatParticipant(
                chatId = ChatId(participant.chatId),
                participantId = ParticipantId.fromCanonicalId(participant.participantId),
                permissionType = participant.permissionType,
                createdAt = checkNotNull(participant.createdAt),
                updatedAt = checkNotNull(participant.updatedAt),
            )
    }
}
