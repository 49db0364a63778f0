/*
 * Repository for chat message attachments that also accepts Specification queries and bulk-deletes
 * the attachments of given chats.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatMessageAttachment
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
interface ChatMessageAttachmentRepository : JpaRepository<DbChatMessageAttachment, UUID>, JpaSpecificationExecutor<DbChatMessageAttachment> {

    /**
     * The filter goes through the chatMessage association, so rows match on the parent message's
     * chat id.
     */
    @Modifying
    @Query(
        """
            DELETE
            FROM DbChatMessageAttachment a
            WHERE a.chatMessage.chatId IN :chatIds
        """
    )
    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)
    /**
     * Deletes in batches of 1000 chat ids, with the annotation asking for one transaction around
     * the whole loop.
     */
    @Transactional
    fun deleteByChatIds(chatIds: Iterable<UUID>) = chatIds.chunked(1000).forEach { deleteByChatIdIn(it) }
}
