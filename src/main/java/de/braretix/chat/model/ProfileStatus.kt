package de.braretix.chat.model

enum class ProfileStatus {
    ACTIVE,
    INACTIVE,
    BLOCKED,
    INACTIVE_BLOCKED,
    DELETED;

    companion object {
        fun profileStatusOf(active: Boolean, blocked: Boolean, deleted: Boolean): ProfileStatus = when {
            deleted -> DELETED
            !active && blocked -> INACTIVE_BLOCKED
            !active -> INACTIVE
            blocked -> BLOCKED
            else -> ACTIVE
        }

        fun getDeleted(status: ProfileStatus?): Boolean = status == DELETED
    }
}
