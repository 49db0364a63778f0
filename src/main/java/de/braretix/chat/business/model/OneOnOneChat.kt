/*
 * Chat kind with no title or icon. ChatService refuses title and icon updates for it with
 * ValidationException.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.TenantId
import java.time.Instant

data class OneOnOneChat(
    override val id: ChatId,
    override val tenantId: TenantId,
    override val lastMessageId: ChatMessageId?,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    override val sortDate: Instant,
    override val syncDate: Instant,
) : Chat()
