/*
 * Profile row and its mapping to the domain Profile, where status is one value in the domain but
 * is stored as three flags: active, blocked and deleted.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.Profile
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.TenantId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "Profile")
data class DbProfile(
    @Id
    var id: String,
    var tenantId: UUID,
    var firstName: String,
    var lastName: String,
    var active: Boolean,
    var blocked: Boolean,
    var deleted: Boolean,
) : DbAuditModel() {
    companion object {
        /**
         * The status is rebuilt from the three flags by ProfileStatus.profileStatusOf; missing
         * timestamps make checkNotNull throw.
         */
        fun toProfile(profile: DbProfile): Profile =
            Profile(
                id = ProfileId.fromCanonicalId(profile.id),
                tenantId = TenantId(profile.tenantId),
                firstName = profile.firstName,
                lastName = profile.lastName,
                status = ProfileStatus.profileStatusOf(profile.active, profile.blocked, profile.deleted),
                createdAt = checkNotNull(profile.createdAt),
                updatedAt = checkNotNull(profile.updatedAt),
            )

        fun toDbProfile(profile: Profile): DbProfile =
            DbProfile(
                id = profile.id.toCanonicalId(),
                tenantId = profile.tenantId.value,
                firstName = profile.firstName,
                lastName = profile.lastName,
                active = profile.status == ProfileStatus.ACTIVE || profile.status == ProfileStatus.BLOCKED,
                blocked = profile.status == ProfileStatus.BLOCKED || profile.status == ProfileStatus.INACTIVE_BLOCKED,
                deleted = profile.status == ProfileStatus.DELETED,
            ).apply {
                createdAt = profile.createdAt
                updatedAt = profile.updatedAt
            }
    }
}
