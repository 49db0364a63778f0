/*
 * Parses canonical id text into a ParticipantId through the given companion.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ParticipantId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x2(companion: ParticipantId.Companion) : (String) -> ParticipantId by companion::fromCanonicalId
