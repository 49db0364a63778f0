package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.DriveDocumentId

data class ChatMessageAttachmentDto(
    val id: ChatMessageAttachmentId,
    val documentId: DriveDocumentId,
    val fileName: String,
    val mimeType: String,
    val size: Long,
    val author: ProfileDto?,
) {
    companion object {
        /**
         * Copies the attachment fields unchanged and adds the given author, which may be null.
         */
        fun ChatMessageAttachment.toChatMessageAttachmentDto(author: ProfileDto?) =
            ChatMessageAttachmentDto(id, documentId, fileName, mimeType, size, author)
    }
}
