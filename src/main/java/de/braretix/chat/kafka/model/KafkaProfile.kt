/*
 * Profile as carried in Kafka events, with a conversion to the business Profile.
 */
package de.braretix.chat.kafka.model

import de.braretix.chat.business.model.Profile
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.TenantId
import java.time.Instant

/**
 * Constructor defaults describe an active, unblocked, undeleted profile.
 */
data class KafkaProfile(
    val id: ProfileId,
    val tenantId: TenantId,
    val firstName: String,
    val lastName: String,
    val active: Boolean = true,
    val blocked: Boolean = false,
    val deleted: Boolean = false,
) {
    companion object {
        /**
         * Timestamps come from the caller because the event carries none; the three flags are
         * folded into one status by ProfileStatus.profileStatusOf.
         */
        fun toProfile(profile: KafkaProfile, createdAt: Instant, updatedAt: Instant) = Profile(
            id = profile.id,
            tenantId = profile.tenantId,
            firstName = profile.firstName,
            lastName = profile.lastName,
            status = ProfileStatus.profileStatusOf(profile.active, profile.blocked, profile.deleted),
            createdAt = createdAt,
            updatedAt = updatedAt,
        )
    }
}
