/*
 * A drive-stored file with its document and version ids, name, content type, size and optional
 * dimensions. toDbChatMessageAttachment turns it into a storage row for one message. The row's id
 * is a fresh random UUID rather than the attachment's own id, name and contentType map to fileName
 * and mimeType, and the author comes from the message.
 */
package de.braretix.chat.business.model.drive

import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.persistence.model.DbChatMessageAttachment
import java.util.UUID

data class DriveAttachment(
    val id: UUID,
    val name: String,
    val contentType: String,
    val documentId: DriveDocumentId,
    val versionId: DriveDocumentVersionId,
    val size: Long,
    val height: Int?,
    val width: Int?,
) {
    companion object {
        fun toDbChatMessageAttachment(attachment: DriveAttachment, message: UserMessage) = DbChatMessageAttachment(
            id = UUID.randomUUID(),
            chatMessageId = message.id.value,
            documentId = attachment.documentId.value,
            versionId = attachment.versionId.value,
            fileName = attachment.name,
            mimeType = attachment.contentType,
            size = attachment.size,
            height = attachment.height,
            width = attachment.width,
            authorId = message.author.toCanonicalId(),
        )
    }
}
