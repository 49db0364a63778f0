/*
 * Parses canonical id text into a ProfileId through the given companion.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ProfileId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x8(companion: ProfileId.Companion) : (String) -> ProfileId by companion::fromCanonicalId
