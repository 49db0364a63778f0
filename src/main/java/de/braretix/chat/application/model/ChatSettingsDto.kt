package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatSettings

data class ChatSettingsDto(
    val muted: Boolean,
) {
    companion object {
        /**
         * Only the muted flag is exposed.
         */
        fun toChatSettingsDto(settings: ChatSettings) = ChatSettingsDto(settings.muted)
    }
}
