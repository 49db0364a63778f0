/*
 * Property editor that binds ProfileId values from and to canonical id strings.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ProfileId

internal class RestConfigurationInitBinderInlinedRegisterEditorClosure7(companion: ProfileId.Companion) :
    RestConfigurationCompanionRegisterEditorEditorClosure1x1<ProfileId>(companion::fromCanonicalId, ProfileId::toCanonicalId)
