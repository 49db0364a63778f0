package de.braretix.chat.model

import java.util.UUID

class ChatMessageAttachmentId(value: UUID) : UuidId() {
    override val value = value
    override val type: String get() = TYPE

    companion object {
        const val TYPE = "CHAT_MESSAGE_ATTACHMENT"

        fun fromCanonicalId(canonicalId: String): ChatMessageAttachmentId =
            UuidId.fromCanonicalId(canonicalId, ::ChatMessageAttachmentId)
    }
}
