package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatMessageReaction

data class ChatMessageReactionDto(
    val reaction: String,
    val author: ProfileDto,
) {
    companion object {
        /**
         * Pairs the stored reaction string with the author profile, which the caller has already
         * resolved.
         */
        fun ChatMessageReaction.toChatMessageReactionDto(author: ProfileDto) = ChatMessageReactionDto(reaction, author)
    }
}
