/*
 * Property editor that binds ChatMessageId values from and to their canonical id strings.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageId

internal class RestConfigurationInitBinderInlinedRegisterEditorClosure3(companion: ChatMessageId.Companion) :
    RestConfigurationCompanionRegisterEditorEditorClosure1x1<ChatMessageId>(companion::fromCanonicalId, ChatMessageId::toCanonicalId)
