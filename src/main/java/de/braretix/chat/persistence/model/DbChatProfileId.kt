/*
 * Serializable pair of a chat UUID and a profile's canonical string id; the secondary constructor
 * unwraps a ChatId and converts a ProfileId.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import java.io.Serializable
import java.util.UUID

data class DbChatProfileId(var chatId: UUID = UUID.randomUUID(),
                           var profileId: String = "PROFILE,-1"
) : Serializable {

    constructor(chatId: ChatId, profileId: ProfileId) : this(chatId = chatId.value, profileId = profileId.toCanonicalId())
}
