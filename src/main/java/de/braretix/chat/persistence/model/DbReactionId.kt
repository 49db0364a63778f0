/*
 * Serializable pair of a message UUID and a profile's canonical string id; the secondary
 * constructor unwraps a ChatMessageId and converts a ProfileId.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.io.Serializable
import java.util.UUID

data class DbReactionId(var messageId: UUID = UUID.randomUUID(),
                        var profileId: String = "PROFILE,-1"
) : Serializable {

    constructor(chatMessageId: ChatMessageId, profileId: ProfileId) : this(messageId = chatMessageId.value,
                                                                           profileId = profileId.toCanonicalId()
    )
}
