/*
 * Parses canonical id text into a ChatId through the given companion.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ChatId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x4(companion: ChatId.Companion) : (String) -> ChatId by companion::fromCanonicalId
