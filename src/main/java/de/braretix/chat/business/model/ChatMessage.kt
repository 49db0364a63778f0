/*
 * Sealed base for message kinds such as UserMessage, SystemMessage and DeletedMessage, carrying
 * the identity, chat, author and timestamps.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Instant

sealed class ChatMessage {
    abstract val id: ChatMessageId
    abstract val chatId: ChatId
    abstract val author: ProfileId
    abstract val createdAt: Instant
    abstract val updatedAt: Instant
}
