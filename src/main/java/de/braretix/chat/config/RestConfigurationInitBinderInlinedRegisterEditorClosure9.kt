/*
 * Property editor that binds UserGroupId values from and to canonical id strings.
 */
package de.braretix.chat.config

import de.braretix.chat.model.UserGroupId

internal class RestConfigurationInitBinderInlinedRegisterEditorClosure9(companion: UserGroupId.Companion) :
    RestConfigurationCompanionRegisterEditorEditorClosure1x1<UserGroupId>(companion::fromCanonicalId, UserGroupId::toCanonicalId)
