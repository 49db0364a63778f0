package de.braretix.chat.model

import java.util.UUID

class DriveDocumentId(value: UUID) : UuidId() {
    override val value = value
    override val type: String get() = TYPE

    companion object {
        const val TYPE = "DRIVE_DOCUMENT"

        fun fromCanonicalId(canonicalId: String): DriveDocumentId =
            UuidId.fromCanonicalId(canonicalId, ::DriveDocumentId)
    }
}
