package de.braretix.chat.model

sealed interface SearchId : Id {
    companion object {
        fun fromCanonicalId(canonicalId: String): SearchId = when (canonicalId.substringBefore(',')) {
            ChatId.TYPE -> ChatId.fromCanonicalId(canonicalId)
            ChatMessageId.TYPE -> ChatMessageId.fromCanonicalId(canonicalId)
            else -> error("Invalid search id: $canonicalId")
        }
    }
}
