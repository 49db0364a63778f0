/*
 * Wraps the given UserGroupId companion, so invoking this function with a string calls its
 * fromCanonicalId.
 */
package de.braretix.chat.config

import de.braretix.chat.model.UserGroupId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x12(companion: UserGroupId.Companion) : (String) -> UserGroupId by companion::fromCanonicalId
