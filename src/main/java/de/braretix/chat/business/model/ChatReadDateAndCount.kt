/*
 * Per-chat read state: an optional read date, unread count, unread flag and mention flag.
 */
package de.braretix.chat.business.model

import java.time.Instant

data class ChatReadDateAndCount(
    val readDate: Instant?,
    val unreadCount: Long,
    val markedAsUnread: Boolean,
    val amIMentioned: Boolean,
)
