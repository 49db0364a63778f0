package de.braretix.chat.application.model

import de.braretix.chat.application.model.ChatMessageAttachmentDto.Companion.toChatMessageAttachmentDto
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

data class ChatMessageDto(
    val id: ChatMessageId,
    val chatId: ChatId,
    val type: Type,
    val author: ProfileDto,
    val message: String?,
    val attachments: List<ChatMessageAttachmentDto>,
    val citedMessage: ChatMessageDto?,
    val reactions: List<ChatMessageReactionDto>,
    val createdAt: Instant,
    val updatedAt: Instant,
    val editedAt: Instant?,
) {
    enum class Type {
        USER_MESSAGE,
        SYSTEM_MESSAGE,
        DELETED_MESSAGE,
    }

    companion object {
        /**
         * The text comes from localizedMessage, not from the stored message. Attachments and
         * editedAt exist only for UserMessage; for other types they are empty or null.
         */
        fun toChatMessageDto(
            message: ChatMessage,
            author: ProfileDto,
            localizedMessage: String?,
            citedMessage: ChatMessageDto? = null,
            reactions: List<ChatMessageReactionDto> = emptyList(),
        ) = ChatMessageDto(
            id = message.id,
            chatId = message.chatId,
            type = when (message) {
                is UserMessage -> Type.USER_MESSAGE
                is SystemMessage -> Type.SYSTEM_MESSAGE
                is DeletedMessage -> Type.DELETED_MESSAGE
            },
            author = author,
            message = localizedMessage,
            attachments = (message as? UserMessage)?.attachments.orEmpty().map { it.toChatMessageAttachmentDto(author) },
            citedMessage = citedMessage,
            reactions = reactions,
            createdAt = message.createdAt,
            updatedAt = message.updatedAt,
            editedAt = (message as? UserMessage)?.editedAt,
        )

        /**
         * Shorthand with no cited message and no reactions.
         */
        fun ChatMessage.toChatMessageDto(author: ProfileDto, localizedMessage: String?) = toChatMessageDto(this, author, localizedMessage)
    }
}
