/*
 * Composite key class; the parameter defaults give JPA a no-argument constructor.
 */
package de.braretix.chat.persistence.model

import java.io.Serializable

data class DbUserGroupMemberId(var groupId: String = "",
                               var profileId: String = ""
) : Serializable
