/*
 * A membership keyed by a composite id. groupId and profileId read straight from that id, so they
 * can never disagree with it.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.model.UserGroupMemberId
import java.time.Instant

data class UserGroupMember(
    val id: UserGroupMemberId,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    val groupId: UserGroupId
        get() = id.groupId

    val profileId: ProfileId
        get() = id.profileId
}
