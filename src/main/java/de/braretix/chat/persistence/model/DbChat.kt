/*
 * Maps a chat row to the domain chat types and back. One table holds both one-on-one and
 * multi-user chats: the type column, stored as the enum constant's name, picks which domain class
 * toChat builds, and title and iconId are only read for multi-user chats.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.TenantId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

/**
 * As a data class, equals, hashCode and toString use only the constructor fields, not the
 * timestamps inherited from DbAuditModel.
 */
@Entity
@Table(name = "Chat")
data class DbChat(
    @Id
    var id: UUID,
    @Enumerated(EnumType.STRING)
    var type: ChatType,
    var tenantId: UUID,
    var title: String?,
    var iconId: UUID?,
    var lastMessageId: UUID?,
    var sortDate: Instant,
    var syncDate: Instant,
) : DbAuditModel() {
    companion object {
        /**
         * Throws IllegalStateException when the entity has no timestamps, as before it is first
         * persisted, or when a multi-user chat row has no title.
         */
        fun DbChat.toChat(): Chat = when (type) {
            ChatType.ONE_ON_ONE -> OneOnOneChat(
                id = ChatId(id),
                tenantId = TenantId(tenantId),
                lastMessageId = lastMessageId?.let(::ChatMessageId),
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt),
                sortDate = sortDate,
                syncDate = syncDate,
            )

            ChatType.MULTI_USER_CHAT -> MultiUserChat(
                id = ChatId(id),
                title = checkNotNull(title),
                tenantId = TenantId(tenantId),
                iconId = iconId?.let(::DriveDocumentId),
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt),
                lastMessageId = lastMessageId?.let(::ChatMessageId),
                sortDate = sortDate,
                syncDate = syncDate,
            )
        }

        /**
         * Any Chat that is not a MultiUserChat is stored as ONE_ON_ONE with null title and icon.
         * Copying the domain timestamps means DbAuditModel.onPersist keeps them instead of setting
         * the current time.
         */
        fun Chat.toDbChat(): DbChat = DbChat(
            id = id.value,
            type = if (this is MultiUserChat) ChatType.MULTI_USER_CHAT else ChatType.ONE_ON_ONE,
            tenantId = tenantId.value,
            title = (this as? MultiUserChat)?.title,
            iconId = (this as? MultiUserChat)?.iconId?.value,
            lastMessageId = lastMessageId?.value,
            sortDate = sortDate,
            syncDate = syncDate,
        ).apply {
            createdAt = this@toDbChat.createdAt
            updatedAt = this@toDbChat.updatedAt
        }
    }
}
