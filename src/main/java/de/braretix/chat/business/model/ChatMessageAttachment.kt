/*
 * Describes a file attached to a chat message, pointing at a drive document version and holding
 * its name, MIME type, size and optional pixel dimensions. The companion classifies attachments by
 * MIME type prefix after lowercasing, so "Image/PNG" counts as an image.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.model.ProfileId
import java.time.Instant

data class ChatMessageAttachment(
    val id: ChatMessageAttachmentId,
    val chatMessageId: ChatMessageId,
    val authorId: ProfileId,
    val documentId: DriveDocumentId,
    val versionId: DriveDocumentVersionId,
    val fileName: String,
    val mimeType: String,
    val size: Long,
    val height: Int?,
    val width: Int?,
    val createdAt: Instant,
) {
    companion object {
        /**
         * JvmName gives the getter the JVM name hasImageType. Without it, the getter would clash
         * with the isImage(attachment) function below, which has the same JVM signature.
         */
        @get:JvmName("hasImageType")
        val ChatMessageAttachment.isImage: Boolean
            get() = mimeType.lowercase().startsWith("image/")

        @get:JvmName("hasVideoType")
        val ChatMessageAttachment.isVideo: Boolean
            get() = mimeType.lowercase().startsWith("video/")

        fun isImage(attachment: ChatMessageAttachment) = attachment.isImage

        fun isVideo(attachment: ChatMessageAttachment) = attachment.isVideo

        /**
         * Audio exists only in this function form, with no matching extension property.
         */
        fun isAudio(attachment: ChatMessageAttachment) = attachment.mimeType.lowercase().startsWith("audio/")
    }
}
