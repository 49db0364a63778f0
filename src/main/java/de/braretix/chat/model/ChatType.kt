package de.braretix.chat.model

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat

enum class ChatType {
    ONE_ON_ONE,
    MULTI_USER_CHAT;

    companion object {
        fun getType(chat: Chat): ChatType = when (chat) {
            is OneOnOneChat -> ONE_ON_ONE
            is MultiUserChat -> MULTI_USER_CHAT
        }
    }
}
