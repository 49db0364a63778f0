package de.braretix.chat.model

enum class ChatCoreSearchModelType {
    CHAT,
    MESSAGE,
}
