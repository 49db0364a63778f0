/*
 * A chat's unread count and unread flag for one user, plus whether the chat is muted.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId

data class UserChatUnreadCount(
    val chatId: ChatId,
    val unreadCount: Long,
    val markedAsUnread: Boolean,
    val muted: Boolean,
)
