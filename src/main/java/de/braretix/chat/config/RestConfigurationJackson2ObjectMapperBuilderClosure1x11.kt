/*
 * Singleton function that maps a UserGroupId to the string its toCanonicalId returns.
 */
package de.braretix.chat.config

import de.braretix.chat.model.UserGroupId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x11 : (UserGroupId) -> String by UserGroupId::toCanonicalId
