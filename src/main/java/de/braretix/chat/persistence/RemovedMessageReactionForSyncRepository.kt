/*
 * Tracks removed message reactions by their update time. Old records are purged by a cutoff, and
 * recent ones are looked up for the chats that a set of participants belongs to, returned as pairs
 * of message id and profile id.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbReactionId
import de.braretix.chat.persistence.model.DbRemovedMessageReactionForSync
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import java.time.Instant

interface RemovedMessageReactionForSyncRepository : JpaRepository<DbRemovedMessageReactionForSync, DbReactionId> {
    @Modifying
    @Query(
        """
            DELETE
            FROM DbRemovedMessageReactionForSync r
            WHERE r.updatedAt < :since
        """,
    )
    /**
     * Removes records strictly older than since and returns how many rows were deleted.
     */
    fun deleteByUpdatedAtLessThan(since: Instant): Int

    @Deprecated("Use chunked version.", ReplaceWith("findByUpdatedAtGreaterThanAndParticipantIds(participantIds, updatedAt)"))
    @Query(
        """
        SELECT new de.braretix.chat.persistence.model.DbReactionId(r.messageId, r.profileId)
        FROM DbRemovedMessageReactionForSync r
        WHERE r.updatedAt > :updatedAt
        AND EXISTS (
            SELECT 1
            FROM DbChatMessage m
            JOIN DbChatParticipant cp ON cp.chatId = m.chatId
            WHERE m.id = r.messageId
            AND cp.participantId IN :participantIds
        )
        """,
    )
    /**
     * A removed reaction matches when its message lies in a chat where any listed id is a
     * participant.
     */
    fun findByUpdatedAtGreaterThanAndParticipantIdsIn(
        participantIds: Iterable<String>,
        updatedAt: Instant,
    ): List<DbReactionId>

    /**
     * A reaction can match in several chunks when its chat has participants in more than one, so
     * distinct() drops the repeats.
     */
    fun findByUpdatedAtGreaterThanAndParticipantIds(
        participantIds: Iterable<String>,
        updatedAt: Instant,
    ): List<DbReactionId> = participantIds.chunked(1_000).flatMap { findByUpdatedAtGreaterThanAndParticipantIdsIn(it, updatedAt) }.distinct()
}
