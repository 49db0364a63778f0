/*
 * Parses canonical id text into a ChatMessageId through the given companion.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x6(companion: ChatMessageId.Companion) : (String) -> ChatMessageId by companion::fromCanonicalId
