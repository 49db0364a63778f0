package de.braretix.chat.model

import de.braretix.permission.client.model.Role

data class ProfileId(val value: Long) : ParticipantId, PermissionRole {
    override val type: String get() = TYPE
    override fun toCanonicalId(): String = "$TYPE,$value"
    override fun toString(): String = toCanonicalId()
    override fun toPermissionItemId(): String = toCanonicalId()
    override fun toRole(): Role = Role.profileRole(value)

    companion object {
        const val TYPE = "PROFILE"
        val DELETED_USER = ProfileId(-1)

        fun fromCanonicalId(canonicalId: String): ProfileId {
            check(canonicalId.substringBefore(',') == TYPE) { "Invalid id type: $canonicalId" }
            return ProfileId(canonicalId.substringAfter(',').toLongOrNull() ?: error("Invalid id: $canonicalId"))
        }
    }
}
