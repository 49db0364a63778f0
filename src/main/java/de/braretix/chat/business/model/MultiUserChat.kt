/*
 * Chat kind with a title and an optional icon document, where a null iconId means no icon.
 * ChatService allows retitling and icon changes only for this kind.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.TenantId
import java.time.Instant

data class MultiUserChat(
    override val id: ChatId,
    val title: String,
    override val tenantId: TenantId,
    val iconId: DriveDocumentId?,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    override val lastMessageId: ChatMessageId?,
    override val sortDate: Instant,
    override val syncDate: Instant,
) : Chat()
