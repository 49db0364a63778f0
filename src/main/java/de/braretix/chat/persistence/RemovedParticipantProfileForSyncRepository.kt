/*
 * Records profiles removed from chats together with a creation time. Supports listing a profile's
 * recent removals, finding the entries for one chat and profile, and deleting entries by age or by
 * chat in chunks of at most 1,000 chat ids.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbRemovedParticipantProfileForSync
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import java.time.Instant
import java.util.UUID

interface RemovedParticipantProfileForSyncRepository : JpaRepository<DbRemovedParticipantProfileForSync, UUID> {
    /**
     * Returns distinct results for entries created strictly after createdAt.
     */
    fun findDistinctByProfileIdAndCreatedAtGreaterThan(
        profileId: String,
        createdAt: Instant,
    ): List<DbRemovedParticipantProfileForSync.ChatIdProjection>

    @Modifying
    @Query(
        """
            DELETE
            FROM DbRemovedParticipantProfileForSync p
            WHERE p.createdAt < :since
        """,
    )
    /**
     * Returns the number of rows deleted. Rows created exactly at since are kept.
     */
    fun deleteByCreatedAtLessThan(since: Instant): Int

    fun findByChatIdAndProfileId(
        chatId: UUID,
        profileId: String,
    ): List<DbRemovedParticipantProfileForSync>

    @Query(
        """
            DELETE
            FROM DbRemovedParticipantProfileForSync p
            WHERE p.chatId IN :chatIds
        """,
    )
    @Modifying
    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        chatIds.chunked(1_000).forEach { deleteByChatIdIn(it) }
    }
}
