/*
 * Holds a chat message as sent by a mobile client and turns it into a business UserMessage through
 * a companion extension function, with the chat, author and clock supplied by the caller.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.mobile.model.MobileUserMention.Companion.toPersonMention
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Clock

data class MobileNewChatMessage(
    val id: ChatMessageId,
    val text: String?,
    val userMentions: List<MobileUserMention> = emptyList(),
    val citedMessageId: ChatMessageId? = null,
) {
    companion object {
        fun MobileNewChatMessage.toUserMessage(
            chatId: ChatId,
            authorId: ProfileId,
            clock: Clock,
        ): UserMessage {
            // The clock is read once, so createdAt and updatedAt hold the same instant.
            val now = clock.instant()
            return UserMessage(
                id = this@toUserMessage.id,
                chatId = chatId,
                author = authorId,
                message = this@toUserMessage.text?.takeIf { it.isNotEmpty() },
                attachments = emptyList(),
                createdAt = now,
                updatedAt = now,
                personMentions = userMentions.map { it.toPersonMention(clock) },
                citedMessageId = citedMessageId,
            )
        }
    }
}
