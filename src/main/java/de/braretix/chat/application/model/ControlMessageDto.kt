package de.braretix.chat.application.model

import de.braretix.chat.model.ChatId

/**
 * Carries only a type string and the chat it concerns.
 */
data class ControlMessageDto(
    val type: String,
    val chatId: ChatId,
)
