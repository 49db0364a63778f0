/*
 * Row for one profile's reaction to one message; the composite key of message and profile allows
 * at most one reaction per profile and message.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "ChatMessageReaction")
@IdClass(DbReactionId::class)
data class DbChatMessageReaction(
    @Id
    var messageId: UUID,
    @Id
    var profileId: String,
    var reaction: String,
) : DbAuditModel() {
    companion object {
        /**
         * Both timestamps must already be set, which holds for rows read back after insert;
         * otherwise checkNotNull throws IllegalStateException.
         */
        fun toChatMessageReaction(reaction: DbChatMessageReaction): ChatMessageReaction =
            ChatMessageReaction(
                messageId = ChatMessageId(reaction.messageId),
                authorId = ProfileId.fromCanonicalId(reaction.profileId),
                reaction = reaction.reaction,
                createdAt = checkNotNull(reaction.createdAt),
                updatedAt = checkNotNull(reaction.updatedAt),
            )
    }
}
