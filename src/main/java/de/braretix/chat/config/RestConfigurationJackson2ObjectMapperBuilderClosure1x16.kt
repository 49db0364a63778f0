/*
 * String-to-ChatMessageAttachmentId function that forwards each invocation to fromCanonicalId on
 * the companion passed to the constructor.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageAttachmentId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x16(companion: ChatMessageAttachmentId.Companion) :
    (String) -> ChatMessageAttachmentId by companion::fromCanonicalId
