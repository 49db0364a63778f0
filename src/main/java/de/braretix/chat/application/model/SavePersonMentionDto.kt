package de.braretix.chat.application.model

import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.model.ProfileId
import java.time.Clock

data class SavePersonMentionDto(
    val profileId: ProfileId,
    val name: String,
) {
    companion object {
        /**
         * Both timestamps of the mention are set to the same instant.
         */
        fun toPersonMention(dto: SavePersonMentionDto, clock: Clock): PersonMention {
            val now = clock.instant()
            return PersonMention(dto.profileId, dto.name, now, now)
        }
    }
}
