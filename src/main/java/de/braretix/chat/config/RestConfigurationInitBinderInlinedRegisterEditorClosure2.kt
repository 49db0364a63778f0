/*
 * Property editor that binds ChatMessageAttachmentId values from and to their canonical id
 * strings.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageAttachmentId

internal class RestConfigurationInitBinderInlinedRegisterEditorClosure2(companion: ChatMessageAttachmentId.Companion) :
    RestConfigurationCompanionRegisterEditorEditorClosure1x1<ChatMessageAttachmentId>(companion::fromCanonicalId, ChatMessageAttachmentId::toCanonicalId)
