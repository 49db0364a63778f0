/*
 * Categories passed to ChatMessageAttachmentSpecifications.withAttachmentType to narrow attachment
 * listings.
 */
package de.braretix.chat.business.model

enum class AttachmentFilter {
    IMAGES,
    VIDEOS,
    MEDIA,
    DOCUMENTS,
    ALL,
}
