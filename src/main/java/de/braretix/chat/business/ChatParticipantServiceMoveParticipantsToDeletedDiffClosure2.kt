package de.braretix.chat.business

import de.braretix.chat.business.model.ChatParticipant

internal object ChatParticipantServiceMoveParticipantsToDeletedDiffClosure2 : (ChatParticipant, ChatParticipant) -> Boolean {
    /**
     * True only when the permission type differs.
     */
    override fun invoke(old: ChatParticipant, new: ChatParticipant): Boolean = old.permissionType != new.permissionType
}
