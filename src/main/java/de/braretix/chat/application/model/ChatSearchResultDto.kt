package de.braretix.chat.application.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.SearchResult
import de.braretix.search.shared.model.SearchType

data class ChatSearchResultDto(
    override val id: ChatId,
    override val type: SearchType,
    override val result: MultiUserChatDto,
) : SearchResultDto<ChatId, MultiUserChatDto> {
    companion object {
        /**
         * The id is taken from the chat. Only the search type is read from searchResult.
         */
        fun toChatSearchResultDto(searchResult: SearchResult, chat: MultiUserChatDto) =
            ChatSearchResultDto(chat.id, searchResult.type, chat)
    }
}
