package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.model.ProfileId
import java.time.Clock

data class MobileUserMention(
    val userId: ProfileId,
    val name: String,
) {
    companion object {
        fun toMobileUserMention(mention: PersonMention) = MobileUserMention(mention.profileId, mention.name)

        fun MobileUserMention.toPersonMention(clock: Clock): PersonMention {
            val now = clock.instant()
            return PersonMention(userId, name, now, now)
        }
    }
}
