package de.braretix.chat.model

import de.braretix.chat.persistence.model.DbReactionId

data class ReactionId(val messageId: ChatMessageId, val profileId: ProfileId) {
    companion object {
        fun toReactionId(dbReactionId: DbReactionId): ReactionId =
            ReactionId(ChatMessageId(dbReactionId.messageId), ProfileId.fromCanonicalId(dbReactionId.profileId))
    }
}
