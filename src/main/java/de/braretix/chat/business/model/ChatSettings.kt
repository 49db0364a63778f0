/*
 * Per-profile settings for a chat, where muted defaults to false.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId

data class ChatSettings(
    val chatId: ChatId,
    val profileId: ProfileId,
    val muted: Boolean = false,
)
