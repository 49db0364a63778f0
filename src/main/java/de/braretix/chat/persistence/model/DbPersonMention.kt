/*
 * Row for a person mentioned in a chat message, with a mapper to the domain mention.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

/**
 * Keeps its own non-null timestamps instead of extending DbAuditModel, so callers must set both; a
 * random id is made for each object built without one.
 */
@Entity
@Table(name = "PersonMention")
data class DbPersonMention(
    var chatMessageId: UUID,
    var profileId: String,
    var name: String,
    var createdAt: Instant,
    var updatedAt: Instant,
    @Id
    var id: UUID = UUID.randomUUID(),
) {
    /**
     * Read-only lazy link to the message over the chatMessageId column; the UUID field is what
     * gets written.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "chatMessageId", insertable = false, updatable = false)
    var chatMessage: DbChatMessage? = null

    companion object {
        /**
         * Drops the row id and the message id.
         */
        fun toPersonMention(mention: DbPersonMention): PersonMention =
            PersonMention(
                profileId = ProfileId.fromCanonicalId(mention.profileId),
                name = mention.name,
                createdAt = mention.createdAt,
                updatedAt = mention.updatedAt,
            )
    }
}
