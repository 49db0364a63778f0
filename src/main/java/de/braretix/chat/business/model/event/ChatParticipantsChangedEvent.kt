/*
 * Describes participant changes in a chat: participants added, removed or updated, each alongside
 * the profile ids it affects, since a participant can also be a user group. Besides source and
 * chatId, only withSystemMessage has no default. Every set defaults to empty, isNewChat to false
 * and updater to null.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId

data class ChatParticipantsChangedEvent(
    val source: Any,
    val chatId: ChatId,
    val isNewChat: Boolean = false,
    val participantsAdded: Set<ParticipantId> = emptySet(),
    val effectiveProfileIdsAdded: Set<ProfileId> = emptySet(),
    val participantsRemoved: Set<ParticipantId> = emptySet(),
    val effectiveProfileIdsRemoved: Set<ProfileId> = emptySet(),
    val participantsUpdated: Set<ParticipantId> = emptySet(),
    val effectiveProfileIdsUpdated: Set<ProfileId> = emptySet(),
    val withSystemMessage: Boolean,
    val updater: ProfileId? = null,
)
