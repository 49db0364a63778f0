/*
 * Reads and deletes chat settings by profile and chat, passing id lists to IN clauses in chunks of
 * at most 1,000. Each helper calls its deprecated query once per chunk and merges the results. An
 * empty id list runs no query and gives an empty result.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatProfileId
import de.braretix.chat.persistence.model.DbChatSettings
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID

@Repository
interface ChatSettingsRepository : JpaRepository<DbChatSettings, DbChatProfileId> {
    @Deprecated("Use chunked version.", ReplaceWith("findByProfileIdAndChatIds(profileId, chatIds)"))
    fun findByProfileIdAndChatIdIn(profileId: String, chatIds: Iterable<UUID>): List<DbChatSettings>
    /**
     * The result is keyed by chatId. With 2,500 ids this runs three queries (1,000, 1,000 and
     * 500), and if two rows share a chatId the later one wins.
     */
    fun findByProfileIdAndChatIds(profileId: String, chatIds: Iterable<UUID>) =
        chatIds.chunked(1_000)
            .flatMap { findByProfileIdAndChatIdIn(profileId, it) }
            .associateBy { it.chatId }

    @Deprecated("Only call if the number of chatIds does not exceed 1000")
    @Query(
        """
        SELECT cs
        FROM DbChatSettings cs
        WHERE cs.profileId = :profileId
        AND (cs.updatedAt > :updatedAt OR cs.chatId IN :chatIds)
        """,
    )
    /**
     * Returns the profile's rows that changed strictly after updatedAt, plus the rows for the
     * listed chats whatever their timestamp.
     */
    fun findByProfileIdAndUpdatedAtGreaterThanOrChatIdIn(
        profileId: String,
        updatedAt: Instant,
        chatIds: Iterable<UUID>,
    ): List<DbChatSettings>

    /**
     * Queries every pair of chunks, so 2,500 chat ids and 1,500 profile ids give 3 × 2 = 6
     * queries. The result is a plain list, not a map.
     */
    fun findByProfileIdsAndChatIds(profileIds: Iterable<String>, chatIds: Iterable<UUID>) =
        chatIds.chunked(1_000)
            .flatMap { chunkedChatIds ->
                profileIds.chunked(1_000).flatMap { findByProfileIdsAndChatIdsIn(it, chunkedChatIds) }
            }

    @Deprecated("Use chunked version.", ReplaceWith("findByProfileIdsAndChatIds(profileIds, chatIds)"))
    @Query(
        """
        SELECT cs
        FROM DbChatSettings cs
        WHERE cs.profileId in :profileIds
        AND cs.chatId IN :chatIds
        """,
    )
    fun findByProfileIdsAndChatIdsIn(profileIds: Iterable<String>, chatIds: Iterable<UUID>): List<DbChatSettings>

    @Deprecated("Use chunked version.", ReplaceWith("findByChatIdAndProfileIds(chatId, profileIds)"))
    fun findByChatIdAndProfileIdIn(chatId: UUID, profileIds: Iterable<String>): List<DbChatSettings>
    /**
     * The result is keyed by profileId, so profiles with no settings for this chat are absent from
     * the map.
     */
    fun findByChatIdAndProfileIds(chatId: UUID, profileIds: Iterable<String>): Map<String, DbChatSettings> =
        profileIds.chunked(1_000)
            .flatMap { findByChatIdAndProfileIdIn(chatId, it) }
            .associateBy { it.profileId }

    @Query(
        """
            DELETE
            FROM DbChatSettings s
            WHERE s.chatId IN :chatIds
        """,
    )
    @Modifying
    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    /**
     * Issues one bulk DELETE per chunk, in input order.
     */
    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        chatIds.chunked(1_000).forEach { deleteByChatIdIn(it) }
    }
}
