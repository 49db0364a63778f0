package de.braretix.chat.model

import de.braretix.permission.client.model.Role

sealed interface ParticipantId : Id {
    fun toRole(): Role

    companion object {
        fun fromCanonicalId(canonicalId: String): ParticipantId = when (canonicalId.substringBefore(',')) {
            ProfileId.TYPE -> ProfileId.fromCanonicalId(canonicalId)
            UserGroupId.TYPE -> UserGroupId.fromCanonicalId(canonicalId)
            else -> error("Invalid participant id: $canonicalId")
        }
    }
}
