/*
 * Property editor that binds TenantId values from and to canonical id strings.
 */
package de.braretix.chat.config

import de.braretix.chat.model.TenantId

internal class RestConfigurationInitBinderInlinedRegisterEditorClosure8(companion: TenantId.Companion) :
    RestConfigurationCompanionRegisterEditorEditorClosure1x1<TenantId>(companion::fromCanonicalId, TenantId::toCanonicalId)
