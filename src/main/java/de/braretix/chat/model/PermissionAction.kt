package de.braretix.chat.model

enum class PermissionAction {
    MANAGE,
    READ,
    USE,
}
