package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChat
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID
import java.util.stream.Stream

@Repository
interface ChatRepository : JpaRepository<DbChat, UUID> {

    @Query("SELECT c FROM DbChat c")
    fun streamAll(): Stream<DbChat>

    @Query("SELECT c.id FROM DbChat c")
    fun streamAllIds(): Stream<UUID>

    @Modifying
    @Query("UPDATE DbChat c SET c.syncDate = :syncDate WHERE c.id IN :chatIds")
    fun updateSyncDateByChatIds(chatIds: Set<UUID>, syncDate: Instant)

    @Query(
        """
        SELECT DISTINCT c.id
        FROM DbChat c, DbChatParticipant p
        WHERE p.chatId = c.id
        AND c.tenantId = :tenantId
        AND p.participantId IN :participantIds
        AND (c.type = 'MULTI_USER_CHAT' OR c.lastMessageId IS NOT NULL)
        """
    )
    fun findIdsByTenantIdAndParticipantIds(tenantId: UUID, participantIds: Collection<String>): List<UUID>

    @Query(
        value = """
        SELECT c
        FROM DbChat c
        WHERE c.tenantId = :tenantId
        AND (c.type = 'MULTI_USER_CHAT' OR c.lastMessageId IS NOT NULL)
        AND EXISTS (
            SELECT p.chatId
            FROM DbChatParticipant p
            WHERE p.chatId = c.id
            AND p.participantId IN :participantIds
        )
        """,
    )
    fun findByTenantIdAndParticipantIds(
        tenantId: UUID,
        participantIds: Collection<String>,
        pageable: Pageable
    ): Page<DbChat>

    @Query(
        """
        SELECT DISTINCT c.id
        FROM DbChat c, DbChatParticipant p
        WHERE p.chatId = c.id
        AND p.participantId IN :participantIds
        AND c.syncDate > :since
        AND (c.type = 'MULTI_USER_CHAT' OR c.lastMessageId IS NOT NULL)
        """
    )
    fun findIdsByParticipantIdsAndSyncDateAfter(participantIds: Collection<String>, since: Instant): List<UUID>

    @Query(
        """
        SELECT DISTINCT c.id
        FROM DbChat c, DbChatParticipant me, DbChatParticipant partner, DbProfile p
        WHERE c.type = 'ONE_ON_ONE'
        AND c.lastMessageId IS NOT NULL
        AND me.chatId = c.id
        AND partner.chatId = c.id
        AND me.participantId = :profileId
        AND partner.participantId <> :profileId
        AND p.id = partner.participantId
        AND p.updatedAt > :since
        """
    )
    fun findOneOnOneIdsWithPartnerProfileUpdatedAfter(profileId: String, since: Instant): List<UUID>
}
