/*
 * Deletes person mentions either for one chat message or for whole chats. Deletion by chat goes
 * through each mention's chatMessage association and takes at most 1,000 chat ids per chunk.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbPersonMention
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.util.UUID

@Repository
interface PersonMentionRepository : JpaRepository<DbPersonMention, UUID> {
    fun deleteByChatMessageId(chatMessageId: UUID)

    @Query(
        """
            DELETE
            FROM DbPersonMention m
            WHERE m.chatMessage.chatId IN :chatIds
        """,
    )
    @Modifying
    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    @Transactional
    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        chatIds.chunked(1_000).forEach { deleteByChatIdIn(it) }
    }
}
