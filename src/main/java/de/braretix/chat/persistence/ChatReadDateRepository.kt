package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatReadDate
import de.braretix.chat.persistence.model.DbChatReadDateId
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID

@Repository
interface ChatReadDateRepository : JpaRepository<DbChatReadDate, DbChatReadDateId> {

    @Deprecated("Use chunked version.", ReplaceWith("findByProfileIdAndChatIds(profileId, chatIds)"))
    fun findByProfileIdAndChatIdIn(profileId: Long, chatIds: Iterable<UUID>): List<DbChatReadDate>
    fun findByProfileIdAndChatIds(profileId: Long, chatIds: Iterable<UUID>): Map<UUID, DbChatReadDate> =
        chatIds.chunked(1000)
            .flatMap { findByProfileIdAndChatIdIn(profileId, it) }
            .associateBy { it.chatId }

    @Query(
        """
        SELECT r.chatId FROM DbChatReadDate r
        WHERE r.profileId = :profileId
        AND r.updatedAt > :since
        AND EXISTS (
            SELECT p.chatId FROM DbChatParticipant p
            WHERE p.chatId = r.chatId AND p.participantId IN :participantIds)
        """
    )
    fun findChatIdsWithReadDateAfter(profileId: Long, participantIds: Collection<String>, since: Instant): List<UUID>

    @Deprecated("Use chunked version.", ReplaceWith("countUnreadMessagesByChatIds(chatIds, profileId, canonicalProfileId)"))
    @Query(
        """
        SELECT new kotlin.Pair(m.chatId, COUNT(m)) FROM DbChatMessage m
        WHERE m.chatId IN :chatIds
        AND m.author <> :canonicalProfileId
        AND NOT EXISTS (
            SELECT r.chatId FROM DbChatReadDate r
            WHERE r.chatId = m.chatId AND r.profileId = :profileId AND r.readDate >= m.createdAt)
        GROUP BY m.chatId
        """
    )
    fun countUnreadMessagesByChatIdIn(chatIds: Iterable<UUID>, profileId: Long, canonicalProfileId: String): List<Pair<UUID, Long>>
    fun countUnreadMessagesByChatIds(chatIds: Iterable<UUID>, profileId: Long, canonicalProfileId: String): Map<UUID, Long> =
        chatIds.chunked(1000)
            .flatMap { countUnreadMessagesByChatIdIn(it, profileId, canonicalProfileId) }
            .toMap()

    @Query(
        """
        SELECT new kotlin.Pair(m.chatId, COUNT(m)) FROM DbChatMessage m
        WHERE m.chatId IN (
            SELECT p.chatId FROM DbChatParticipant p WHERE p.participantId IN :participantIds)
        AND m.author <> :canonicalProfileId
        AND NOT EXISTS (
            SELECT r.chatId FROM DbChatReadDate r
            WHERE r.chatId = m.chatId AND r.profileId = :profileId AND r.readDate >= m.createdAt)
        GROUP BY m.chatId
        """
    )
    fun countUnreadMessagesByParticipantIds(
        participantIds: Collection<String>,
        profileId: Long,
        canonicalProfileId: String,
    ): List<Pair<UUID, Long>>

    @Query(
        """
        SELECT r FROM DbChatReadDate r
        WHERE r.profileId = :profileId
        AND r.markedAsUnread = true
        AND r.chatId IN (
            SELECT p.chatId FROM DbChatParticipant p WHERE p.participantId IN :participantIds)
        """
    )
    fun findMarkedAsUnreadByParticipantIds(profileId: Long, participantIds: Collection<String>): List<DbChatReadDate>

    @Deprecated("Use chunked version.", ReplaceWith("findChatIdsWithUnreadMentions(chatIds, profileId, canonicalProfileId)"))
    @Query(
        """
        SELECT DISTINCT m.chatId FROM DbChatMessage m, DbPersonMention pm
        WHERE pm.chatMessageId = m.id
        AND pm.profileId = :canonicalProfileId
        AND m.chatId IN :chatIds
        AND NOT EXISTS (
            SELECT r.chatId FROM DbChatReadDate r
            WHERE r.chatId = m.chatId AND r.profileId = :profileId AND r.readDate >= m.createdAt)
        """
    )
    fun findChatIdsWithUnreadMentionsIn(chatIds: Iterable<UUID>, profileId: Long, canonicalProfileId: String): List<UUID>
    fun findChatIdsWithUnreadMentions(chatIds: Iterable<UUID>, profileId: Long, canonicalProfileId: String): Set<UUID> =
        chatIds.chunked(1000)
            .flatMap { findChatIdsWithUnreadMentionsIn(it, profileId, canonicalProfileId) }
            .toSet()
}
