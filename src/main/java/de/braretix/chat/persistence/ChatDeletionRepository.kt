/*
 * Spring Data repository for chat deletion records with lookups by creation time and by chat id,
 * plus wrappers that split large id collections into batches before the IN queries run.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatDeletion
import java.time.Instant
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository

@Repository
interface ChatDeletionRepository: JpaRepository<DbChatDeletion, UUID> {

    fun findByCreatedAtBefore(before: Instant): List<DbChatDeletion>

    @Deprecated("Use chunked version.", ReplaceWith("findByChatIds(ids)"))
    fun findByChatIdIn(ids: Iterable<UUID>): List<DbChatDeletion>
    /**
     * Queries in batches of 1000 ids and concatenates the results, so 2500 ids run three queries
     * and an empty input runs none.
     */
    fun findByChatIds(chatIds: Iterable<UUID>): List<DbChatDeletion> = chatIds.chunked(1000).flatMap {
        findByChatIdIn(it)
    }

    @Modifying
    @Query("""
            DELETE
            FROM DbChatDeletion r
            WHERE r.chatId IN :ids
        """
    )
    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(ids)"))
    fun deleteByChatIdIn(ids: Iterable<UUID>)
    /**
     * Uses the same 1000-id split, and each batch runs as its own bulk JPQL delete.
     */
    fun deleteByChatIds(chatIds: Iterable<UUID>) = chatIds.chunked(1000).forEach { deleteByChatIdIn(it) }

}
