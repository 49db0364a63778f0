package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.DriveDocumentId
import java.time.Instant

/**
 * Per-chat counts, flags, read date and settings are supplied by the caller, not read from the
 * chat.
 */
data class MultiUserChatDto(
    override val id: ChatId,
    override val title: String,
    val allowedActions: AllowedActions,
    override val lastMessage: ChatMessageDto?,
    override val messageUnreadCount: Long,
    override val markedAsUnread: Boolean,
    override val amIMentioned: Boolean,
    val iconId: DriveDocumentId?,
    override val lastMessageReceivedAt: Instant,
    override val lastMessageModifiedAt: Instant,
    override val settings: ChatSettingsDto,
    override val readDate: Instant? = null,
) : ChatDto {
    companion object {
        /**
         * lastMessageReceivedAt takes the chat's sortDate and lastMessageModifiedAt takes its
         * syncDate. Title and iconId come from the chat itself.
         */
        fun MultiUserChat.toMultiUserChatDto(
            allowedActions: AllowedActions,
            lastMessage: ChatMessageDto?,
            messageUnreadCount: Long,
            markedAsUnread: Boolean,
            amIMentioned: Boolean,
            chatSettings: ChatSettings,
            readDate: Instant?,
        ) = MultiUserChatDto(
            id = id,
            title = title,
            allowedActions = allowedActions,
            lastMessage = lastMessage,
            messageUnreadCount = messageUnreadCount,
            markedAsUnread = markedAsUnread,
            amIMentioned = amIMentioned,
            iconId = iconId,
            lastMessageReceivedAt = sortDate,
            lastMessageModifiedAt = syncDate,
            settings = ChatSettingsDto.toChatSettingsDto(chatSettings),
            readDate = readDate,
        )
    }
}
