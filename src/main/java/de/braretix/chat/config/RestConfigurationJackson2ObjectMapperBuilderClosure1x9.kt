/*
 * Singleton function that maps a TenantId to its toCanonicalId string.
 */
package de.braretix.chat.config

import de.braretix.chat.model.TenantId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x9 : (TenantId) -> String by TenantId::toCanonicalId
