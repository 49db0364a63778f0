/*
 * Sealed base for chat kinds such as MultiUserChat and OneOnOneChat, holding the fields they
 * share. Only multi-user chats add a title and icon.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.TenantId
import java.time.Instant

sealed class Chat {
    abstract val id: ChatId
    abstract val tenantId: TenantId
    abstract val lastMessageId: ChatMessageId?
    abstract val createdAt: Instant
    abstract val updatedAt: Instant
    abstract val sortDate: Instant
    abstract val syncDate: Instant
}
