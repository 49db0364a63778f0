package de.braretix.chat.application.model

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.TenantId
import java.time.Clock

/**
 * toChat reads type and title only; participants are not used there.
 */
data class CreateChatDto(
    val type: ChatType,
    val title: String = "",
    val participants: Map<ParticipantId, PermissionType> = emptyMap(),
) {
    companion object {
        fun CreateChatDto.toChat(chatId: ChatId, tenantId: TenantId, clock: Clock): Chat {
            // One instant fills every time argument, so all the timestamps of a new chat compare
            // equal.
            val now = clock.instant()
            return when (type) {
                ChatType.ONE_ON_ONE -> OneOnOneChat(chatId, tenantId, null, now, now, now, now)
                // Only the multi-user chat receives the title; the one-on-one chat takes none.
                ChatType.MULTI_USER_CHAT -> MultiUserChat(chatId, title, tenantId, null, now, now, null, now, now)
            }
        }
    }
}
