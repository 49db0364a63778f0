package de.braretix.chat.model

import de.braretix.search.shared.model.SearchableId

interface Id {
    val type: String

    fun toCanonicalId(): String

    companion object {
        fun toId(canonicalId: String): Id = when (canonicalId.substringBefore(',')) {
            ProfileId.TYPE -> ProfileId.fromCanonicalId(canonicalId)
            UserGroupId.TYPE -> UserGroupId.fromCanonicalId(canonicalId)
            "TENANT" -> TenantId.fromCanonicalId(canonicalId)
            ChatId.TYPE -> ChatId.fromCanonicalId(canonicalId)
            ChatMessageId.TYPE -> ChatMessageId.fromCanonicalId(canonicalId)
            ChatMessageAttachmentId.TYPE -> ChatMessageAttachmentId.fromCanonicalId(canonicalId)
            DriveDocumentId.TYPE -> DriveDocumentId.fromCanonicalId(canonicalId)
            DriveDocumentVersionId.TYPE -> DriveDocumentVersionId.fromCanonicalId(canonicalId)
            else -> error("Unknown id type: $canonicalId")
        }

        fun toId(id: SearchableId): Id = toId(id.toCanonicalId())
    }
}
