/*
 * A function object that maps a set of profile ids to each profile's user-group ids with a single
 * repository call for the whole set.
 */
package de.braretix.chat.business

import de.braretix.chat.persistence.UserGroupMemberRepository

internal class UserGroupServiceUserGroupIdsByProfileIdCacheClosure(
    private val userGroupMemberRepository: UserGroupMemberRepository,
) : (Set<String>) -> Map<String, Set<String>> {
    override fun invoke(profileIds: Set<String>): Map<String, Set<String>> =
        userGroupMemberRepository.findUserGroupIdByProfileIds(profileIds)
}
