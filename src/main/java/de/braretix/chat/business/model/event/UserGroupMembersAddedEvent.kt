/*
 * Signals that members were added to user groups.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.UserGroupMember

data class UserGroupMembersAddedEvent(val source: Any, val userGroupMembers: List<UserGroupMember>)
