package de.braretix.chat.model

import de.braretix.search.shared.model.SearchableId
import java.util.UUID

class ChatId(value: UUID) : UuidId(), SearchId {
    override val value = value
    override val type: String get() = TYPE
    fun toPermissionItemId(): String = toCanonicalId()
    fun toAssetPermissionId(): String = "$ASSETS_TYPE,$value"
    fun toSearchableId(): SearchableId = SearchableId(type, value.toString())

    companion object {
        const val TYPE = "CHAT"
        const val ASSETS_TYPE = "CHAT_ASSETS"

        fun generate(): ChatId = ChatId(UUID.randomUUID())

        fun fromCanonicalId(canonicalId: String): ChatId =
            UuidId.fromCanonicalId(canonicalId, ::ChatId)
    }
}
