package de.braretix.chat.model

import java.util.UUID

class ChatMessageId(value: UUID) : UuidId(), SearchId {
    override val value = value
    override val type: String get() = TYPE

    companion object {
        const val TYPE = "CHAT_MESSAGE"

        fun generate(): ChatMessageId = ChatMessageId(UUID.randomUUID())

        fun fromCanonicalId(canonicalId: String): ChatMessageId =
            UuidId.fromCanonicalId(canonicalId, ::ChatMessageId)
    }
}
