package de.braretix.chat.model

enum class ClusterPosition {
    PRIMARY,
    SECONDARY,
}
