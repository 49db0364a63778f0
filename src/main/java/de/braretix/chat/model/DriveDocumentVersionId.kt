package de.braretix.chat.model

import java.util.UUID

class DriveDocumentVersionId(value: UUID) : UuidId() {
    override val value = value
    override val type: String get() = TYPE

    companion object {
        const val TYPE = "DRIVE_DOCUMENT_VERSION"

        fun fromCanonicalId(canonicalId: String): DriveDocumentVersionId =
            UuidId.fromCanonicalId(canonicalId, ::DriveDocumentVersionId)
    }
}
