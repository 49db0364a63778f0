package de.braretix.chat.model

data class ChatParticipantId(val chatId: ChatId, val participantId: ParticipantId)
