/*
 * One row per deleted chat, keyed by the chat id, with who deleted it and a timestamp the caller
 * sets.
 */
package de.braretix.chat.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@Table(name = "ChatDeletion")
data class DbChatDeletion(
    @Id
    var chatId: UUID,
    var deletedBy: String,
    var createdAt: Instant,
)
