/*
 * Serializable pair of a chat UUID and a participant's canonical string id, which an extension
 * builds from the domain ChatParticipantId.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.model.ChatParticipantId
import java.io.Serializable
import java.util.UUID

/**
 * Every parameter has a default, so a no-argument constructor exists, and it uses a fresh random
 * UUID.
 */
data class DbChatParticipantId(var chatId: UUID = UUID.randomUUID(),
                               var participantId: String = ""
) : Serializable {


    companion object {
        fun ChatParticipantId.toDbChatParticipantId(): DbChatParticipantId {
            return DbChatParticipantId(this.chatId.value,
                                       participantId = this.participantId.toCanonicalId()
            )
        }
    }
}
