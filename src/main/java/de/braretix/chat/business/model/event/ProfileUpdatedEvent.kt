/*
 * A profile status change. oldStatus may be null, while newStatus is always set.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus

data class ProfileUpdatedEvent(
    val source: Any,
    val profileId: ProfileId,
    val oldStatus: ProfileStatus?,
    val newStatus: ProfileStatus,
)
