/*
 * Turns a mobile client's chat-creation request into a business Chat, picking the subtype from the
 * requested type.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import java.time.Clock

data class MobileNewChat(
  val id: ChatId,
  val type: MobileChatType,
  val title: String,
  val userParticipants: Map<ProfileId, MobileRole> = emptyMap(),
  val userGroupParticipants: Map<UserGroupId, MobileRole> = emptyMap(),
) {
  companion object {
    fun MobileNewChat.toChat(
      tenantId: TenantId,
      clock: Clock,
    ): Chat {
      // Reading the clock once makes every timestamp of the new chat identical.
      val now = clock.instant()
      return when (type) {
        // The title and both participant maps are ignored for one-on-one chats.
        MobileChatType.ONE_ON_ONE -> OneOnOneChat(id, tenantId, null, now, now, now, now)
        MobileChatType.MULTI_USER_CHAT -> MultiUserChat(id, title, tenantId, null, now, now, null, now, now)
      }
    }
  }
}
