/*
 * Property editor that binds ChatId values from and to their canonical id strings.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatId

internal class RestConfigurationInitBinderInlinedRegisterEditorClosure(companion: ChatId.Companion) :
    RestConfigurationCompanionRegisterEditorEditorClosure1x1<ChatId>(companion::fromCanonicalId, ChatId::toCanonicalId)
