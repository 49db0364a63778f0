/*
 * Singleton function that maps a DriveDocumentId to its toCanonicalId string.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x17 : (DriveDocumentId) -> String by DriveDocumentId::toCanonicalId
