/*
 * Reads and writes chat participant rows through Spring Data JPA and manages a separate
 * deleted_chat_participant table that keeps participants of deleted chats. Most bulk operations
 * come in pairs: a deprecated method takes the whole collection in one query, and a default method
 * splits the input into chunks of 1000, calls it once per chunk and merges the results. Deleting a
 * chat's participants needs copyParticipantsToDeleted to run before the chat_participant rows are
 * removed, because it reads them from there. Restoring needs copyParticipantFromDeleted to run
 * before deleteParticipantFromDeleted clears the copied rows.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatParticipant
import de.braretix.chat.persistence.model.DbChatParticipantDto
import de.braretix.chat.persistence.model.DbChatParticipantId
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID

@Repository
interface ChatParticipantRepository : JpaRepository<DbChatParticipant, DbChatParticipantId> {
    @Deprecated("Use chunked version.", ReplaceWith("deleteByParticipantIds(participantIds)"))
    fun deleteByParticipantIdIn(participantIds: Set<String>)
    /**
     * Each chunk is a separate delete call. If a later chunk throws, the loop stops, and the calls
     * for earlier chunks have already been issued.
     */
    fun deleteByParticipantIds(participantIds: Set<String>) =
        participantIds.chunked(1000).forEach { deleteByParticipantIdIn(it.toSet()) }

    @Deprecated("Use chunked version.", ReplaceWith("findByChatIds(chatIds)"))
    fun findAllByChatIdIn(chatIds: Iterable<UUID>): List<DbChatParticipant>
    /**
     * With 2500 ids this runs three queries (1000, 1000, 500) and groups the rows by chatId. A
     * chat with no participant rows is missing from the map rather than mapped to an empty list.
     */
    fun findByChatIds(chatIds: Iterable<UUID>): Map<UUID, List<DbChatParticipant>> = chatIds
        .chunked(1000)
        .flatMap { findAllByChatIdIn(it) }
        .groupBy { it.chatId }

    @Deprecated("Use chunked version.", ReplaceWith("findDtoByChatIds(chatIds)"))
    fun findDtoByChatIdIn(chatIds: Iterable<UUID>): List<DbChatParticipantDto>
    /**
     * Same chunking and grouping as findByChatIds, applied to the DTO projection, which has to
     * expose chatId for the groupBy.
     */
    fun findDtoByChatIds(chatIds: Iterable<UUID>): Map<UUID, List<DbChatParticipantDto>> =
        chatIds
            .chunked(1000)
            .flatMap { findDtoByChatIdIn(it) }
            .groupBy { it.chatId }

    @Deprecated("Use chunked version.", ReplaceWith("findByParticipantIds(participantIds)"))
    fun findAllByParticipantIdIn(participantIds: Set<String>): List<DbChatParticipant>
    /**
     * Returns a flat list without grouping. toSet removes duplicates only within one chunk, so an
     * id repeated in two chunks is queried twice and its rows appear twice.
     */
    fun findByParticipantIds(participantIds: Iterable<String>) =
        participantIds
            .chunked(1000)
            .flatMap { findAllByParticipantIdIn(it.toSet()) }

    @Deprecated("Use chunked version.", ReplaceWith("findOneOnOneChatIdByChatPartnerIds(chatPartnerIds, userId)"))
    @Query(
        """
        SELECT p FROM DbChatParticipant p
        WHERE p.chatId IN (
           SELECT p2.chatId FROM DbChatParticipant p2, DbChat c 
           WHERE p2.chatId = c.id
           AND c.type = 'ONE_ON_ONE' 
           AND p2.participantId = :userId)
        AND p.participantId IN :chatPartnerIds
        AND p.participantId != :userId
    """
    )
    /**
     * The subquery picks every ONE_ON_ONE chat the user is in. The outer query returns the row of
     * each listed partner in those chats and never the user's own row.
     */
    fun findOneOnOneChatIdByChatPartnerIdIn(
        chatPartnerIds: Set<String>,
        userId: String
    ): List<DbChatParticipant>

    /**
     * associate keeps the last pair for a key. If partner "a" shares one-on-one chats X and Y with
     * the user, only the chat whose row comes later stays in the map. Partners with no shared chat
     * have no entry.
     */
    fun findOneOnOneChatIdByChatPartnerIds(
        chatPartnerIds: Iterable<String>,
        userId: String
    ): Map<String, UUID> =
        chatPartnerIds
            .chunked(1000)
            .flatMap { findOneOnOneChatIdByChatPartnerIdIn(it.toSet(), userId) }
            .associate { it.participantId to it.chatId }

    @Query(
        """
        SELECT p.chatId FROM DbChatParticipant p, DbChat c
        WHERE p.chatId = c.id 
        AND c.type = 'ONE_ON_ONE' 
        AND p.participantId = :id
    """
    )
    /**
     * Returns every one-on-one chat the given id takes part in; the Set collapses repeated chat
     * ids.
     */
    fun findOneOnOneChatIdsByProfileId(id: String): Set<UUID>

    fun deleteByChatId(chatId: UUID)

    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    @Modifying
    @Query(
        """
            DELETE
            FROM DbChatParticipant p
            WHERE p.chatId IN :chatIds
        """
    )
    /**
     * A JPQL bulk delete goes straight to the database, so it does not load the entities or run
     * their lifecycle callbacks.
     */
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)
    fun deleteByChatIds(chatIds: Iterable<UUID>) =
        chatIds
            .chunked(1000)
            .forEach { deleteByChatIdIn(it) }

    // copy all participants of a chat to the deleted_chat_participant table
    @Modifying
    @Query(
        value = """
            INSERT INTO deleted_chat_participant (
                chat_id,
                participant_id,
                permission_type,
                created_at,
                updated_at
            )
            SELECT
                chat_id,
                participant_id,
                permission_type,
                created_at,
                updated_at
            FROM chat_participant
            WHERE chat_id = :chatId""",
        nativeQuery = true
    )
    /**
     * Copies the rows with their original created_at and updated_at. Running it twice for the same
     * chat inserts the rows a second time unless a table constraint rejects them.
     */
    fun copyParticipantsToDeleted(@Param("chatId") chatId: UUID)

    @Modifying
    @Query(
        value = """
            INSERT INTO chat_participant (
                chat_id,
                participant_id,
                permission_type,
                created_at,
                updated_at
            )
            SELECT
                chat_id,
                participant_id,
                permission_type,
                :restoredAt,
                :restoredAt
            FROM deleted_chat_participant
            WHERE chat_id = :chatId""",
        nativeQuery = true
    )
    /**
     * Both timestamps are set to restoredAt, so restored participants look newly added to queries
     * that compare createdAt with a since value, such as findChatsWithProfileAdded.
     */
    fun copyParticipantFromDeleted(chatId: UUID, restoredAt: Instant)

    @Modifying
    @Query(value = "DELETE FROM deleted_chat_participant WHERE chat_id = :chatId", nativeQuery = true)
    fun deleteParticipantFromDeleted(@Param("chatId") chatId: UUID)

    @Deprecated("Use chunked version.", ReplaceWith("deleteParticipantFromDeletedChatIds(chatIds)"))
    @Modifying
    @Query(value = "DELETE FROM deleted_chat_participant WHERE chat_id IN :chatIds", nativeQuery = true)
    fun deleteParticipantFromDeletedChatIdsRaw(chatIds: Iterable<UUID>)
    fun deleteParticipantFromDeletedChatIds(chatIds: Iterable<UUID>) =
        chatIds
            .chunked(1000)
            .forEach { deleteParticipantFromDeletedChatIdsRaw(it) }

    @Query(value = "SELECT COUNT(*) FROM deleted_chat_participant WHERE chat_id = :chatId", nativeQuery = true)
    fun countDeletedParticipantsForChatId(@Param("chatId") chatId: UUID): Int

    /**
     * Note: This doesn't check if participants have been deleted.
     */
    @Query(
        """
            SELECT c.id
            FROM DbChat c
            LEFT JOIN DbChatParticipant cp ON c.id = cp.chatId 
            WHERE 
                cp.participantId IS NULL 
                AND c.syncDate < :syncDate"""
    )
    /**
     * The LEFT JOIN with participantId IS NULL keeps only chats that have no participant row. A
     * chat with a null syncDate fails the comparison and is left out.
     */
    fun findOrphanedChatsWithSyncDateBefore(@Param("syncDate") syncDate: Instant): List<UUID>

    @Query(
        """
        SELECT cp.chatId
        FROM DbChatParticipant cp
        JOIN DbChat c on c.id = cp.chatId
        LEFT JOIN DbUserGroupMember ugm ON cp.participantId = ugm.groupId
        WHERE (cp.participantId = :profileId OR ugm.profileId = :profileId)
        AND (c.type = 'MULTI_USER_CHAT' OR c.lastMessageId IS NOT NULL)
        AND (cp.createdAt > :since OR ugm.createdAt > :since)
        """
    )
    /**
     * Matches the profile either directly or through a group whose id is the participant id. The
     * OR on createdAt means a recent direct join or a recent group membership is enough. There is
     * no DISTINCT, so a chat can appear more than once.
     */
    fun findChatsWithProfileAdded(profileId: String, since: Instant): List<UUID>

    @Deprecated("Use chunked version.", ReplaceWith("findDirectParticipantsUpdatedSinceByParticipantIds(participantIds, since)"))
    @Query(
        """
        SELECT DISTINCT p.id
        FROM DbProfile p
        JOIN DbChatParticipant cp1 ON p.id = cp1.participantId
        JOIN DbChatParticipant cp2 ON cp1.chatId = cp2.chatId AND cp1.participantId <> cp2.participantId
        JOIN DbChat c on cp1.chatId = c.id
        WHERE cp2.participantId IN :participantIds
        AND (c.type = 'MULTI_USER_CHAT' OR c.lastMessageId IS NOT NULL)
        AND (p.updatedAt > :since OR cp1.createdAt > :since)
        """
    )
    /**
     * Returns profiles that share a qualifying chat with any listed participant. A listed id can
     * itself come back when it shares such a chat with another listed id.
     */
    fun findDirectParticipantsUpdatedSinceByParticipantIdIn(
        participantIds: Iterable<String>,
        since: Instant
    ): List<String>
    /**
     * DISTINCT works per chunk only, so a profile linked to ids in two chunks appears twice in the
     * merged list.
     */
    fun findDirectParticipantsUpdatedSinceByParticipantIds(
        participantIds: Iterable<String>,
        since: Instant
    ): List<String> =
        participantIds
            .chunked(1000)
            .flatMap { findDirectParticipantsUpdatedSinceByParticipantIdIn(it, since) }

    @Deprecated("Use chunked version.", ReplaceWith("findGroupParticipantsUpdatedSinceByParticipantIds(participantIds, since)"))
    @Query(
        """
        SELECT DISTINCT ug.id
        FROM DbUserGroup ug
        JOIN DbChatParticipant cp1 ON ug.id = cp1.participantId
        JOIN DbChatParticipant cp2 ON cp1.chatId = cp2.chatId
        WHERE cp2.participantId IN :participantIds
        AND (ug.updatedAt > :since OR cp1.createdAt > :since)
        """
    )
    /**
     * There is no chat-type filter, and cp1 and cp2 may be the same row, so a group whose own id
     * is listed is returned for its own chats when it or its row is newer than since.
     */
    fun findGroupParticipantsUpdatedSinceByParticipantIdIn(
        participantIds: Iterable<String>,
        since: Instant
    ): List<String>

    /**
     * As with the direct variant, ids found in more than one chunk repeat in the result.
     */
    fun findGroupParticipantsUpdatedSinceByParticipantIds(
        participantIds: Iterable<String>,
        since: Instant
    ): List<String> =
        participantIds
            .chunked(1000)
            .flatMap { findGroupParticipantsUpdatedSinceByParticipantIdIn(it, since) }
}
