/*
 * Links a participant to a chat at a permission level. toChatParticipants turns a
 * participant-to-permission map into entries that all share one clock reading as both createdAt
 * and updatedAt. Map keys are unique, so there is one entry per participant, and an empty map
 * yields an empty list.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import java.time.Clock
import java.time.Instant

data class ChatParticipant(
    val chatId: ChatId,
    val participantId: ParticipantId,
    val permissionType: PermissionType,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    companion object {
        fun toChatParticipants(
            participants: Map<ParticipantId, PermissionType>,
            chatId: ChatId,
            clock: Clock,
        ): List<ChatParticipant> {
            val now = clock.instant()
            return participants.map { (participantId, permissionType) ->
                ChatParticipant(chatId, participantId, permissionType, now, now)
            }
        }
    }
}
