/*
 * Mobile view of a chat message attachment, copied field by field from the business model.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.DriveDocumentId

data class MobileAttachment(
    val id: ChatMessageAttachmentId,
    val documentId: DriveDocumentId,
    val fileName: String,
    val mimeType: String,
    val size: Long,
    val height: Int? = null,
    val width: Int? = null,
) {
    companion object {
        /**
         * Positional copy, so reordering either class's properties could silently swap fields of
         * the same type, such as height and width.
         */
        fun toMobileAttachment(attachment: ChatMessageAttachment) = MobileAttachment(
            attachment.id,
            attachment.documentId,
            attachment.fileName,
            attachment.mimeType,
            attachment.size,
            attachment.height,
            attachment.width,
        )
    }
}
