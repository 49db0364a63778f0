/*
 * A profile mentioned in a message, with the name to display. In the text a mention appears as its
 * marker, which UserMessage replaces with "@name" for display. toDbPersonMention ties a mention to
 * its message's id for storage.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.model.DbPersonMention
import java.time.Instant

data class PersonMention(
    val profileId: ProfileId,
    val name: String,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    /** How the mention is written in the message text. */
    val marker: String
        get() = "@[${profileId.toCanonicalId()}]"

    companion object {
        fun toDbPersonMention(mention: PersonMention, message: ChatMessage) = DbPersonMention(
            chatMessageId = message.id.value,
            profileId = mention.profileId.toCanonicalId(),
            name = mention.name,
            createdAt = mention.createdAt,
            updatedAt = mention.updatedAt,
        )
    }
}
