/*
 * Builds JPA Specifications on DbChatMessage that callers combine and pass to the repository's
 * specification executor. They filter by chat, by creation time (strict or inclusive), by update
 * time and by attachment kind. The nullable builders return null when there is no argument to
 * filter by, so callers can leave the filter out. The attachment filters inner-join the
 * attachments and mark the query distinct to avoid one result row per attachment.
 */
package de.braretix.chat.persistence

import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.persistence.model.DbChatMessage
import jakarta.persistence.criteria.CriteriaQuery
import jakarta.persistence.criteria.Root
import org.springframework.data.jpa.domain.Specification
import java.time.Instant
import java.util.UUID

object ChatMessageSpecifications {

    fun withChatId(chatId: UUID): Specification<DbChatMessage> =
        Specification { root, _, criteriaBuilder ->
            criteriaBuilder.equal(root.get<Any>("chatId"), chatId)
        }

    /**
     * Matches messages whose chatId is any of the given ids.
     */
    fun withChatIdIn(chatIds: Collection<UUID>): Specification<DbChatMessage> =
        Specification { root, _, _ ->
            root.get<UUID>("chatId").`in`(chatIds)
        }

    /**
     * The strict bound excludes a message created exactly at timestamp, while createdBeforeOrAt
     * includes it. Choosing the wrong one can drop or repeat that message at a paging boundary.
     */
    fun createdBefore(timestamp: Instant): Specification<DbChatMessage> =
        Specification { root, _, criteriaBuilder ->
            criteriaBuilder.lessThan(root.get("createdAt"), timestamp)
        }

    fun createdBeforeOrAt(timestamp: Instant): Specification<DbChatMessage> =
        Specification { root, _, criteriaBuilder ->
            criteriaBuilder.lessThanOrEqualTo(root.get("createdAt"), timestamp)
        }

    fun createdAfter(timestamp: Instant): Specification<DbChatMessage> =
        Specification { root, _, criteriaBuilder ->
            criteriaBuilder.greaterThan(root.get("createdAt"), timestamp)
        }

    fun createdAfterOrAt(timestamp: Instant): Specification<DbChatMessage> =
        Specification { root, _, criteriaBuilder ->
            criteriaBuilder.greaterThanOrEqualTo(root.get("createdAt"), timestamp)
        }

    /**
     * A null timestamp gives no specification at all, not a predicate that matches everything.
     */
    fun updatedAfter(timestamp: Instant?): Specification<DbChatMessage>? =
        timestamp?.let {
            Specification { root, _, criteriaBuilder ->
                criteriaBuilder.greaterThan(root.get("updatedAt"), it)
            }
        }

    /**
     * A null filter means no attachment condition. Because the negated media predicate still sits
     * on the inner join, DOCUMENTS matches messages with at least one attachment that is neither
     * an image nor a video. Messages with no attachments, or with only media, are excluded.
     */
    fun withAttachments(filter: AttachmentFilter?): Specification<DbChatMessage>? {
        return when (filter) {
            null -> null
            AttachmentFilter.IMAGES -> withImageAttachment()
            AttachmentFilter.VIDEOS -> withVideoAttachment()
            AttachmentFilter.MEDIA -> withMediaAttachment()
            AttachmentFilter.DOCUMENTS -> Specification.not(withMediaAttachment())
            AttachmentFilter.ALL -> withAnyAttachment()
        }
    }

    /**
     * isNotEmpty checks the collection with a subquery instead of a join, so no duplicate rows
     * arise and distinct is not set.
     */
    private fun withAnyAttachment(): Specification<DbChatMessage> =
        Specification { root, _, criteriaBuilder ->
            criteriaBuilder.isNotEmpty(root.get<Collection<Any>>("attachments"))
        }

    /**
     * Image means an exact match against the mime types listed in
     * ChatMessageService.IMAGE_FORMATS.
     */
    private fun withImageAttachment(): Specification<DbChatMessage> =
        Specification { root, query, _ ->
            attachmentMimeTypePath(root, query).`in`(ChatMessageService.IMAGE_FORMATS)
        }

    private fun withVideoAttachment(): Specification<DbChatMessage> =
        Specification { root, query, criteriaBuilder ->
            val mimeTypePath = attachmentMimeTypePath(root, query)
            // Matches any mime type starting with video/, for example video/mp4.
            criteriaBuilder.like(mimeTypePath, "video/%")
        }

    private fun withMediaAttachment(): Specification<DbChatMessage> =
        Specification { root, query, criteriaBuilder ->
            val mimeTypePath = attachmentMimeTypePath(root, query)
            // Repeats the image IN test against the same join, so a single attachment must be
            // either an image or a video.
            val imagePredicate = criteriaBuilder.`in`(mimeTypePath).apply {
                ChatMessageService.IMAGE_FORMATS.forEach { value(it) }
            }
            val videoPredicate = criteriaBuilder.like(mimeTypePath, "video/%")
            criteriaBuilder.or(imagePredicate, videoPredicate)
        }

    /**
     * Each call adds a fresh inner join on attachments, and every matching attachment yields a
     * row. Distinct is set when a query is given, and skipped when query is null.
     */
    private fun attachmentMimeTypePath(root: Root<DbChatMessage>, query: CriteriaQuery<*>?) =
        root.join<DbChatMessage, Any>("attachments").get<String>("mimeType").also { query?.distinct(true) }
}
