/*
 * Signals that members were removed from user groups.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.UserGroupMember

data class UserGroupMembersRemovedEvent(val source: Any, val userGroupMembers: List<UserGroupMember>)
