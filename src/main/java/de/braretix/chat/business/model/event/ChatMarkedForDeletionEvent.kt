/*
 * Emitted by ChatService.delete with the chat, the deleting profile and the participants moved to
 * the deleted set.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.model.ProfileId

data class ChatMarkedForDeletionEvent(
    val source: Any,
    val chat: Chat,
    val deletedBy: ProfileId,
    val participants: List<ChatParticipant>,
)
