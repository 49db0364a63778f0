/*
 * Action set for mobile clients, derived from the flags of AllowedActions.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.application.model.AllowedActions

enum class MobileAction {
    MANAGE_PARTICIPANTS,
    TEMPORARILY_MANAGE_PARTICIPANTS,
    EDIT_TITLE,
    EDIT_ICON,
    DELETE_CHAT,
    POST_MESSAGE;

    companion object {
        /**
         * Adds one action per true flag, in declaration order; with every flag false the set is
         * empty.
         */
        fun AllowedActions.toMobileActions(): Set<MobileAction> = buildSet {
            if (mayManageParticipants) add(MANAGE_PARTICIPANTS)
            if (mayTemporarilyManageParticipants) add(TEMPORARILY_MANAGE_PARTICIPANTS)
            if (mayEditTitle) add(EDIT_TITLE)
            if (mayEditIcon) add(EDIT_ICON)
            if (mayDeleteChat) add(DELETE_CHAT)
            if (mayPostMessage) add(POST_MESSAGE)
        }
    }
}
