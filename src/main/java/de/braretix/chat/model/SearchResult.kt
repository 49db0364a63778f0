package de.braretix.chat.model

import de.braretix.chat.search.ChatSolrIndexDataLoader
import de.braretix.search.shared.model.SearchHit
import de.braretix.search.shared.model.SearchType
import java.time.OffsetDateTime

data class SearchResult(
    val id: String,
    val type: SearchType,
    val name: String,
    val chatType: String?,
    val modifyDate: OffsetDateTime,
) {
    val profileId: ProfileId? get() = if (type == SearchType.PROFILE) ProfileId.fromCanonicalId(id) else null
    val chatId: ChatId? get() = if (type == SearchType.CHAT) ChatId.fromCanonicalId(id) else null

    companion object {
        fun toSearchResult(hit: SearchHit): SearchResult = SearchResult(
            id = hit.id,
            type = hit.type,
            name = hit.title,
            chatType = hit.categoricSearchFields[ChatSolrIndexDataLoader.CHAT_TYPE]?.firstOrNull(),
            modifyDate = hit.modifyDate,
        )
    }
}
