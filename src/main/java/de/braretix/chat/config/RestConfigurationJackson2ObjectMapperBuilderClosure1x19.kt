/*
 * Singleton function that converts a DriveDocumentVersionId into the string from toCanonicalId.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentVersionId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x19 :
    (DriveDocumentVersionId) -> String by DriveDocumentVersionId::toCanonicalId
