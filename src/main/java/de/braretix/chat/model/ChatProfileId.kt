package de.braretix.chat.model

data class ChatProfileId(val chatId: ChatId, val profileId: ProfileId)
