/*
 * Row for a file attached to a chat message, referring to a drive document and one of its
 * versions, with a mapper to the domain attachment. Size is a Long; height and width may be null
 * and pass through unchanged.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "ChatMessageAttachment")
data class DbChatMessageAttachment(
    @Id
    var id: UUID,
    var chatMessageId: UUID,
    var documentId: UUID,
    var versionId: UUID,
    var fileName: String,
    var mimeType: String,
    var size: Long,
    var height: Int?,
    var width: Int?,
    var authorId: String,
) : DbAuditModel() {
    /**
     * Read-only association over the same chatMessageId column: insertable and updatable are
     * false, so the column is written only through the chatMessageId field, and the message is
     * loaded lazily on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "chatMessageId", insertable = false, updatable = false)
    var chatMessage: DbChatMessage? = null

    companion object {
        /**
         * authorId is parsed from its canonical string; updatedAt is not carried over, and a null
         * createdAt makes checkNotNull throw.
         */
        fun toChatMessageAttachment(attachment: DbChatMessageAttachment): ChatMessageAttachment =
            ChatMessageAttachment(
                id = ChatMessageAttachmentId(attachment.id),
                chatMessageId = ChatMessageId(attachment.chatMessageId),
                authorId = ProfileId.fromCanonicalId(attachment.authorId),
                documentId = DriveDocumentId(attachment.documentId),
                versionId = DriveDocumentVersionId(attachment.versionId),
                fileName = attachment.fileName,
                mimeType = attachment.mimeType,
                size = attachment.size,
                width = attachment.width,
                height = attachment.height,
                createdAt = checkNotNull(attachment.createdAt),
            )
    }
}
