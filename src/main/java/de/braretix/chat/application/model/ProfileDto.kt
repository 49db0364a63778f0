package de.braretix.chat.application.model

import de.braretix.chat.business.model.Profile
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus

data class ProfileDto(
    val id: ProfileId,
    val fullName: String,
    val imageUrl: String,
    val status: ProfileStatus,
) {
    companion object {
        /**
         * imageUrl depends on the profile status, through Profile.getStatusDependentImageUrl.
         */
        fun Profile.toProfileDto() = ProfileDto(id, fullName, Profile.getStatusDependentImageUrl(this), status)

        /**
         * JvmName avoids a JVM signature clash with the extension above, which compiles to the
         * same name and parameter.
         */
        @JvmName("toProfileDtoOf") fun toProfileDto(profile: Profile) = profile.toProfileDto()
    }
}
