package de.braretix.chat.application.model

import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Clock

/**
 * citedMessageId is optional and is copied into the new message unchanged.
 */
data class SaveChatMessageDto(
    val message: String?,
    val citedMessageId: ChatMessageId? = null,
) {
    companion object {
        fun SaveChatMessageDto.toUserMessage(
            chatId: ChatId,
            author: ProfileId,
            clock: Clock,
            personMentions: List<PersonMention>,
        ): UserMessage {
            val now = clock.instant()
            // A fresh id is generated on every call, so two calls yield two distinct messages.
            return UserMessage(
                id = ChatMessageId.generate(),
                chatId = chatId,
                message = message?.takeIf { it.isNotEmpty() },
                personMentions = personMentions,
                citedMessageId = citedMessageId,
                author = author,
                createdAt = now,
                updatedAt = now,
            )
        }
    }
}
