package de.braretix.chat.model

data class UserGroupMemberId(val groupId: UserGroupId, val profileId: ProfileId)
