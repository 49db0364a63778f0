package de.braretix.chat.application.model

/**
 * Flags for one chat that tell the client which of these actions are permitted.
 */
data class AllowedActions(
    val mayManageParticipants: Boolean,
    val mayTemporarilyManageParticipants: Boolean,
    val mayEditTitle: Boolean,
    val mayEditIcon: Boolean,
    val mayDeleteChat: Boolean,
    val mayPostMessage: Boolean,
)
