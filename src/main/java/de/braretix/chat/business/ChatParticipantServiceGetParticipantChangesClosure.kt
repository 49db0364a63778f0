package de.braretix.chat.business

import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.model.ParticipantId

/**
 * Maps a participant to its participantId through the property reference.
 */
internal object ChatParticipantServiceGetParticipantChangesClosure : (ChatParticipant) -> ParticipantId by ChatParticipant::participantId
