package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.model.ChatId
import java.time.Instant

data class OneOnOneChatDto(
    override val id: ChatId,
    override val title: String,
    val chatPartner: ProfileDto?,
    override val lastMessage: ChatMessageDto?,
    override val messageUnreadCount: Long,
    override val markedAsUnread: Boolean,
    override val amIMentioned: Boolean,
    override val lastMessageReceivedAt: Instant,
    override val lastMessageModifiedAt: Instant,
    override val settings: ChatSettingsDto,
    override val readDate: Instant? = null,
) : ChatDto {
    companion object {
        /**
         * Unlike the multi-user mapping, title is passed in rather than read from the chat, and
         * chatPartner may be null. sortDate maps to received and syncDate to modified.
         */
        fun OneOnOneChat.toOneOnOneChatDto(
            title: String,
            chatPartner: ProfileDto?,
            lastMessage: ChatMessageDto?,
            messageUnreadCount: Long,
            markedAsUnread: Boolean,
            amIMentioned: Boolean,
            chatSettings: ChatSettings,
            readDate: Instant?,
        ) = OneOnOneChatDto(
            id = id,
            title = title,
            chatPartner = chatPartner,
            lastMessage = lastMessage,
            messageUnreadCount = messageUnreadCount,
            markedAsUnread = markedAsUnread,
            amIMentioned = amIMentioned,
            lastMessageReceivedAt = sortDate,
            lastMessageModifiedAt = syncDate,
            settings = ChatSettingsDto.toChatSettingsDto(chatSettings),
            readDate = readDate,
        )
    }
}
