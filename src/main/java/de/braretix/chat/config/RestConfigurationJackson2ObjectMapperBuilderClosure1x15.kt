/*
 * Singleton function that turns a ChatMessageAttachmentId into the string from its toCanonicalId.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageAttachmentId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x15 :
    (ChatMessageAttachmentId) -> String by ChatMessageAttachmentId::toCanonicalId
