package de.braretix.chat.application.model

import de.braretix.chat.model.ChatCoreSearchResult
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

data class MessageSearchResultDto(
    val id: ChatMessageId,
    val chatId: ChatId,
    val chatTitle: String,
    val author: ProfileDto,
    val message: String?,
    val attachments: List<String>,
    val highlightedFields: Map<String, List<String>>,
    val createdAt: Instant?,
) {
    companion object {
        /**
         * The message id is parsed from the canonical id of the hit. createdAt stays null when the
         * hit has no createDate.
         */
        fun toMessageSearchResultDto(searchResult: ChatCoreSearchResult, chatTitle: String, author: ProfileDto) =
            MessageSearchResultDto(
                ChatMessageId.fromCanonicalId(searchResult.id),
                searchResult.chatId,
                chatTitle,
                author,
                searchResult.message,
                searchResult.attachments,
                searchResult.highlightedFields,
                searchResult.createDate?.toInstant(),
            )
    }
}
