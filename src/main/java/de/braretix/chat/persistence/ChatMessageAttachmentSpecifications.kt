/*
 * Builds JPA Criteria specifications over chat message attachments. One restricts results to a
 * chat through the joined message. The others are optional filters that narrow results by MIME
 * type category. A null from withAttachmentType means no type restriction is added.
 */
package de.braretix.chat.persistence

import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.persistence.model.DbChatMessage
import de.braretix.chat.persistence.model.DbChatMessageAttachment
import jakarta.persistence.criteria.Predicate
import jakarta.persistence.criteria.Root
import java.util.UUID
import org.springframework.data.jpa.domain.Specification

object ChatMessageAttachmentSpecifications {

    fun withChatId(chatId: UUID): Specification<DbChatMessageAttachment> {
        return Specification { r, q, b ->
            val chatIdPath = r.chatIdPath()
            // Besides filtering, this adds newest-first ordering to the query, so any
            // specification combined with it inherits that order; when q is null no ordering is
            // added.
            q?.orderBy(b.desc(r.get<UUID>("createdAt")))
            b.equal(chatIdPath, chatId)
        }
    }

    /**
     * Both null and ALL give null, which means no restriction.
     */
    fun withAttachmentType(filter: AttachmentFilter?): Specification<DbChatMessageAttachment>? =
        when (filter) {
            null -> null
            AttachmentFilter.IMAGES -> withImageAttachment()
            AttachmentFilter.VIDEOS -> withVideoAttachment()
            AttachmentFilter.MEDIA -> withMediaAttachment()
            // Documents are everything that is neither in IMAGE_FORMATS nor matches video/%, such
            // as application/pdf.
            AttachmentFilter.DOCUMENTS -> Specification.not(withMediaAttachment())
            AttachmentFilter.ALL -> null
        }

    private fun withImageAttachment(): Specification<DbChatMessageAttachment> {
        return Specification { r, q, b -> r.attachmentMimeTypePath().`in`(ChatMessageService.IMAGE_FORMATS) }
    }

    private fun withVideoAttachment(): Specification<DbChatMessageAttachment> {
        return Specification { r, q, b -> b.like(r.attachmentMimeTypePath(), "video/%") }
    }

    private fun withMediaAttachment(): Specification<DbChatMessageAttachment> {
        return Specification { r, q, b ->
            val mimeTypePath = r.attachmentMimeTypePath()
            // Builds the same image IN-list as withImageAttachment one value at a time, then ORs
            // it with the video LIKE, so both image/png-style formats in the list and video/mp4
            // match.
            val imagePredicate = b.`in`(mimeTypePath)
            ChatMessageService.IMAGE_FORMATS.forEach {
                @Suppress("JPQLValidation")
                imagePredicate.value(it)
            }
            val videoPredicate: Predicate = b.like(mimeTypePath, "video/%")
            b.or(imagePredicate, videoPredicate)
        }
    }

    private fun Root<DbChatMessageAttachment>.attachmentMimeTypePath() =
        get<String>("mimeType")

    private fun Root<DbChatMessageAttachment>.chatIdPath() =
        join<DbChatMessageAttachment, DbChatMessage>("chatMessage").get<UUID>("chatId")
}
