/*
 * Mobile role mirroring PermissionType one to one; the when has no else, so each PermissionType
 * needs a case here.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.PermissionType

enum class MobileRole {
    READER,
    WRITER,
    MANAGER;

    companion object {
        fun toMobileRole(permissionType: PermissionType): MobileRole = when (permissionType) {
            PermissionType.READER -> READER
            PermissionType.WRITER -> WRITER
            PermissionType.MANAGER -> MANAGER
        }
    }
}
