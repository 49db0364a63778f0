/*
 * Adapts TenantId's companion fromCanonicalId into a String-to-TenantId function, using the
 * companion instance passed in.
 */
package de.braretix.chat.config

import de.braretix.chat.model.TenantId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x10(companion: TenantId.Companion) : (String) -> TenantId by companion::fromCanonicalId
