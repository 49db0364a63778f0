/*
 * Mobile image identifier; toString yields the bare id.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.DriveDocumentId

data class MobileImageId(
    val id: String,
) {
    override fun toString(): String = id

    companion object {
        fun String.toMobileImageId() = MobileImageId(this)

        /**
         * Renamed to of on the JVM, since the String extension has the same signature.
         */
        @JvmName("of") fun toMobileImageId(imageUrl: String) = imageUrl.toMobileImageId()

        fun toMobileImageId(documentId: DriveDocumentId) = MobileImageId(documentId.toCanonicalId())
    }
}
