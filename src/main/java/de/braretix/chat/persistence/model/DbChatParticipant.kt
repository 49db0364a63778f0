/*
 * Row for a chat member, keyed by chat id and canonical participant id, built from the domain
 * participant; the mapping back to ChatParticipant is in DbChatParticipantDto.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.model.PermissionType
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

/**
 * permissionType is stored as the enum constant's name, so renaming a PermissionType constant
 * leaves existing rows unreadable.
 */
@Entity
@Table(name = "ChatParticipant")
@IdClass(DbChatParticipantId::class)
data class DbChatParticipant(
    @Id
    var chatId: UUID,
    @Id
    var participantId: String,
    @Enumerated(EnumType.STRING)
    var permissionType: PermissionType,
) : DbAuditModel() {
    companion object {
        /**
         * Copies the domain timestamps so that onPersist keeps them.
         */
        fun toDbChatParticipant(participant: ChatParticipant): DbChatParticipant =
            DbChatParticipant(
                chatId = participant.chatId.value,
                participantId = participant.participantId.toCanonicalId(),
                permissionType = participant.permissionType,
            ).apply {
                createdAt = participant.createdAt
                updatedAt = participant.updatedAt
            }
    }
}
