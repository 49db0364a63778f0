package de.braretix.chat.application.model

import de.braretix.chat.model.ChatId
import java.time.Instant

/**
 * Common view of both chat kinds. It is sealed, so a when over it stays exhaustive without an else
 * branch.
 */
sealed interface ChatDto {
    val id: ChatId
    val title: String
    val lastMessage: ChatMessageDto?
    val messageUnreadCount: Long
    val markedAsUnread: Boolean
    val amIMentioned: Boolean
    val lastMessageReceivedAt: Instant
    val lastMessageModifiedAt: Instant
    val settings: ChatSettingsDto
    val readDate: Instant?
}
