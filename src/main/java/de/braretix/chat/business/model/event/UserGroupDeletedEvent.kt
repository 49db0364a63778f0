/*
 * Signals a user group's deletion, carrying the set of members it had.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.UserGroupMember
import de.braretix.chat.model.UserGroupId

data class UserGroupDeletedEvent(
    val source: Any,
    val userGroupId: UserGroupId,
    val userGroupMembers: Set<UserGroupMember>,
)
