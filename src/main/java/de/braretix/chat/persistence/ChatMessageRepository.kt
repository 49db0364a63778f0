/*
 * JPA repository for chat messages that also accepts Specification filters. It finds profiles
 * updated since a given time that wrote, or reacted to, messages in the chats of given
 * participants. It also deletes messages chat by chat, bumps a message's update time, and streams
 * user-message ids. Id collections are split into chunks of 1000 by default wrappers around
 * deprecated raw queries. Deleting clears citation links in each chunk before deleting that
 * chunk's messages.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatMessage
import jakarta.persistence.QueryHint
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.jpa.repository.QueryHints
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.time.Instant
import java.util.UUID
import java.util.stream.Stream
import kotlin.Pair

@Repository
interface ChatMessageRepository : JpaRepository<DbChatMessage, UUID>, JpaSpecificationExecutor<DbChatMessage> {

    /**
     * Selects profile ids updated after since that authored at least one message in a chat where
     * any listed participant takes part. EXISTS returns each profile at most once per query.
     */
    @Query(
        """
        SELECT p.id
        FROM DbProfile p
        WHERE p.updatedAt > :since
        AND EXISTS (
            SELECT 1
            FROM DbChatMessage m
            JOIN DbChatParticipant cp ON m.chatId = cp.chatId
            WHERE m.author = p.id
            AND cp.participantId IN :participantIds
        )
        """
    )
    @Deprecated("Use chunked version.", ReplaceWith("findUpdatedAuthorsByParticipantIds(participantIds, since)"))
    fun findUpdatedAuthorsByParticipantIdsIn(
        participantIds: Iterable<String>,
        since: Instant
    ): List<String>

    /**
     * Deduplicates across chunks, because an author found through participants of two different
     * chunks would otherwise appear twice.
     */
    fun findUpdatedAuthorsByParticipantIds(
        participantIds: Iterable<String>,
        since: Instant
    ): List<String> {
        return participantIds
            .chunked(1000)
            .flatMap { findUpdatedAuthorsByParticipantIdsIn(it, since) }
            .distinct()
    }

    /**
     * Works like the author query, but reaches the chat through reaction, then message, then
     * participant. So a profile counts if it reacted to any message in a chat of the given
     * participants.
     */
    @Query(
        """
        SELECT p.id
        FROM DbProfile p
        WHERE p.updatedAt > :since
        AND EXISTS (
            SELECT 1
            FROM DbChatMessageReaction r
            JOIN DbChatMessage m ON r.messageId = m.id
            JOIN DbChatParticipant cp ON m.chatId = cp.chatId
            WHERE r.profileId = p.id
            AND cp.participantId IN :participantIds
        )
        """
    )
    @Deprecated("Use chunked version.", ReplaceWith("findUpdatedReactorsByParticipantIds(participantIds, since)"))
    fun findUpdatedReactorsByParticipantIdsIn(
        participantIds: Iterable<String>,
        since: Instant
    ): List<String>

    /**
     * Deduplicates reactor ids that several chunks return.
     */
    fun findUpdatedReactorsByParticipantIds(
        participantIds: Iterable<String>,
        since: Instant
    ): List<String> {
        return participantIds
            .chunked(1000)
            .flatMap { findUpdatedReactorsByParticipantIdsIn(it, since) }
            .distinct()
    }

    /**
     * Bulk delete with clearAutomatically = false. Message entities already loaded in the current
     * persistence context are not evicted and can still be read after the rows are gone.
     */
    @Modifying(clearAutomatically = false)
    @Query(
        """
            DELETE
            FROM DbChatMessage m
            WHERE m.chatId IN :chatIds
        """
    )
    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    /**
     * Native SQL on the table, not on the entity. It nulls cited_message_id for every message in
     * the given chats, so no message being deleted still points at another one.
     */
    @Modifying(clearAutomatically = false)
    @Query("UPDATE chat_message SET cited_message_id = null WHERE chat_id IN :chatIds", nativeQuery = true)
    fun removeCitationFromMessagesIn(chatIds: Iterable<UUID>)

    /**
     * One transaction covers all chunks. Within each chunk, citations are cleared before the
     * delete, so a failure in a later chunk rolls back the earlier ones too.
     */
    @Transactional
    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        chatIds
            .chunked(1000)
            .forEach { chunkedChatIds ->
                removeCitationFromMessagesIn(chunkedChatIds)
                deleteByChatIdIn(chunkedChatIds)
            }
    }

    /**
     * Native update of only updated_at. It returns the affected row count, which is 0 when no
     * message has that id. flushAutomatically = false means pending entity changes are not flushed
     * first, and a loaded entity keeps its old updatedAt.
     */
    @Modifying(clearAutomatically = false, flushAutomatically = false)
    @Transactional
    @Query(value = "UPDATE chat_message SET updated_at = :updatedAt WHERE id = :id", nativeQuery = true)
    fun updateUpdatedAt(id: UUID, updatedAt: Instant): Int

    /**
     * Hints ask Hibernate to fetch 1000 rows per round trip and to skip the query cache, which
     * suits a long scan over all user messages.
     */
    @QueryHints(
        QueryHint(name = "org.hibernate.fetchSize", value = "1000"),
        QueryHint(name = "org.hibernate.cacheable", value = "false"),
        QueryHint(name = "org.hibernate.readOnly", value = "true"),
    )
    /**
     * The constructor expression builds a (chatId, messageId) pair per row. Ordering by chat, then
     * creation time, then id makes the order stable even when two messages share a timestamp.
     */
    @Query(
        """
        SELECT new kotlin.Pair(m.chatId, m.id) FROM DbChatMessage m
        WHERE m.messageType = 'USER_MESSAGE'
        ORDER BY m.chatId, m.createdAt, m.id
    """
    )
    /**
     * Spring Data needs streaming queries to run inside an open transaction, and the caller must
     * close the Stream so the database cursor is released.
     */
    fun streamAllUserMessageIds(): Stream<Pair<UUID, UUID>>
}
