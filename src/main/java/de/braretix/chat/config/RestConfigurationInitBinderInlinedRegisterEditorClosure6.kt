/*
 * Property editor that binds ParticipantId values from and to their canonical id strings.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ParticipantId

internal class RestConfigurationInitBinderInlinedRegisterEditorClosure6(companion: ParticipantId.Companion) :
    RestConfigurationCompanionRegisterEditorEditorClosure1x1<ParticipantId>(companion::fromCanonicalId, ParticipantId::toCanonicalId)
