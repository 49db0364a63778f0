package de.braretix.chat.application.model

/**
 * App-wide permission flags plus a file size limit that is expressed in megabytes.
 */
data class AppPermissionsDto(
    val mayProfileCreateOneOnOneChat: Boolean,
    val mayProfileCreateMultiUserChat: Boolean,
    val mayEditMessage: Boolean,
    val maxFileSizeMB: Int,
)
