/*
 * Signals that the profile with this id was deleted.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ProfileId

data class ProfileDeletedEvent(val source: Any, val profileId: ProfileId)
