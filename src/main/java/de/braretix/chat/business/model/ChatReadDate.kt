/*
 * When a profile last read a chat, and whether it flagged the chat as unread.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import java.time.Instant

data class ChatReadDate(
    val chatId: ChatId,
    val profileId: ProfileId,
    val readDate: Instant,
    val markedAsUnread: Boolean,
)
