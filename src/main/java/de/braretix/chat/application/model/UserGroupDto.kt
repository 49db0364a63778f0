package de.braretix.chat.application.model

import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.model.UserGroupId

data class UserGroupDto(
    val id: UserGroupId,
    val name: String,
    val isAllTenantUsersGroup: Boolean,
) {
    companion object {
        /**
         * Copies id, name and the all-tenant-users flag unchanged.
         */
        fun toUserGroupDto(userGroup: UserGroup) =
            UserGroupDto(userGroup.id, userGroup.name, userGroup.isAllTenantUsersGroup)
    }
}
