/*
 * Membership of a profile in a user group, keyed by both canonical ids through
 * DbUserGroupMemberId, with mappers to and from the domain UserGroupMember.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.UserGroupMember
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.model.UserGroupMemberId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table

@Entity
@Table(name = "UserGroupMember")
@IdClass(DbUserGroupMemberId::class)
data class DbUserGroupMember(
    @Id
    var groupId: String,
    @Id
    var profileId: String,
) : DbAuditModel() {
    companion object {
        /**
         * Both ids are stored in canonical string form; the timestamps are copied so that
         * onPersist keeps them.
         */
        fun UserGroupMember.toDbUserGroupMember(): DbUserGroupMember =
            DbUserGroupMember(
                groupId = groupId.toCanonicalId(),
                profileId = profileId.toCanonicalId(),
            ).apply {
                createdAt = this@toDbUserGroupMember.createdAt
                updatedAt = this@toDbUserGroupMember.updatedAt
            }

        /**
         * Both ids are parsed back from their canonical strings; the timestamps must be non-null
         * or checkNotNull throws.
         */
        fun DbUserGroupMember.toUserGroupMember(): UserGroupMember =
            UserGroupMember(
                UserGroupMemberId(UserGroupId.fromCanonicalId(groupId), ProfileId.fromCanonicalId(profileId)),
                checkNotNull(createdAt),
                checkNotNull(updatedAt),
            )
    }
}
