/*
 * Spring Data JPA repository for chat message reactions, keyed by DbReactionId. Each query that
 * takes a collection of ids is wrapped by a default method that splits the input into chunks of
 * 1000 and runs the query once per chunk. The wrappers then merge the results by grouping them,
 * deduplicating them, or simply issuing one delete per chunk. The raw per-chunk queries stay
 * deprecated so callers use the wrappers, which still call them internally.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatMessageReaction
import de.braretix.chat.persistence.model.DbProfileIdProjection
import de.braretix.chat.persistence.model.DbReactionId
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID

@Repository
interface ChatMessageReactionRepository : JpaRepository<DbChatMessageReaction, DbReactionId> {

    @Deprecated("Use chunked version.", ReplaceWith("findByMessageIds(messageIds)"))
    fun findAllByMessageIdIn(messageIds: Iterable<UUID>): List<DbChatMessageReaction>

    /**
     * Runs one lookup per 1000 ids, so 2500 ids give chunks of 1000, 1000 and 500, and then groups
     * the rows by messageId. Message ids without reactions get no map key, and empty input makes
     * no query and returns an empty map.
     */
    fun findByMessageIds(messageIds: Iterable<UUID>): Map<UUID, List<DbChatMessageReaction>> {
        return messageIds
            .chunked(1000)
            .flatMap { findAllByMessageIdIn(it) }
            .groupBy { it.messageId }
    }

    @Deprecated("Use chunked version.", ReplaceWith("deleteByMessageIds(messageIds)"))
    fun deleteAllByMessageIdIn(messageIds: Iterable<UUID>)

    /**
     * Issues one derived delete per chunk of up to 1000 message ids, and none for empty input.
     */
    fun deleteByMessageIds(messageIds: Iterable<UUID>) {
        messageIds
            .chunked(1000)
            .forEach { deleteAllByMessageIdIn(it) }
    }

    /**
     * A bulk JPQL delete with a subquery resolves chat ids to message ids in the database. Like
     * any JPA bulk statement, it bypasses the persistence context, so reactions already loaded
     * stay managed.
     */
    @Modifying
    @Query(
        """
            DELETE
            FROM DbChatMessageReaction r
            WHERE r.messageId IN (
                SELECT id
                FROM DbChatMessage cm
                WHERE cm.chatId IN :chatIds
            )
        """
    )
    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        chatIds
            .chunked(1000)
            .forEach { deleteByChatIdIn(it) }
    }

    /**
     * A derived query that returns profile-id projections instead of full reaction entities.
     */
    fun findProfileIdsByMessageId(messageId: UUID): List<DbProfileIdProjection>

    /**
     * EXISTS instead of a join keeps each reaction to one row per query, however many of the given
     * participants share its chat.
     */
    @Query(
        """
        SELECT r
        FROM DbChatMessageReaction r
        WHERE r.updatedAt > :updatedAt
        AND EXISTS (
            SELECT 1
            FROM DbChatMessage m
            JOIN DbChatParticipant cp ON cp.chatId = m.chatId
            WHERE m.id = r.messageId
            AND cp.participantId IN :participantIds
        )
        """
    )
    @Deprecated("Use chunked version.", ReplaceWith("findByUpdatedAtGreaterThanAndParticipantIds(participantIds, updatedAt)"))
    fun findByUpdatedAtGreaterThanAndParticipantIdsIn(
        participantIds: Iterable<String>,
        updatedAt: Instant
    ): List<DbChatMessageReaction>

    /**
     * distinct() is needed because participants in different chunks can share a chat, so the same
     * reaction can come back from several chunks. It relies on the entity's equals.
     */
    fun findByUpdatedAtGreaterThanAndParticipantIds(
        participantIds: Iterable<String>,
        updatedAt: Instant
    ): List<DbChatMessageReaction> {
        return participantIds
            .chunked(1000)
            .flatMap { findByUpdatedAtGreaterThanAndParticipantIdsIn(it, updatedAt) }
            .distinct()
    }
}
