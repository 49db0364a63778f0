/*
 * A person's profile with name parts, status and timestamps. fullName joins the non-blank name
 * parts with one space, so first name "Max" with a blank last name gives "Max", and name is the
 * same value.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.TenantId
import java.time.Instant

data class Profile(
    val id: ProfileId,
    val tenantId: TenantId,
    val firstName: String,
    val lastName: String,
    val status: ProfileStatus,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    val fullName: String
        get() = listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")

    val name: String
        get() = fullName

    companion object {
        private const val PROFILE_IMAGE_URL = "/people/api/profiles"

        /**
         * Null profiles, and profiles for which ProfileStatus.getDeleted is true, get the deleted
         * placeholder. Other non-ACTIVE statuses get the inactive placeholder, and only ACTIVE
         * profiles get their own id-based path. The deleted branch is checked first, so it wins
         * over the inactive one.
         */
        fun Profile?.getStatusDependentImageUrl(): String = when {
            this == null || ProfileStatus.getDeleted(status) -> "$PROFILE_IMAGE_URL/deleted/image"
            status != ProfileStatus.ACTIVE -> "$PROFILE_IMAGE_URL/inactive/image"
            else -> "$PROFILE_IMAGE_URL/${id.value}/image"
        }

        /**
         * JvmName prevents this function from clashing with the extension above, which compiles to
         * the same JVM signature.
         */
        @JvmName("statusDependentImageUrlOf")
        fun getStatusDependentImageUrl(profile: Profile?) = profile.getStatusDependentImageUrl()
    }
}
