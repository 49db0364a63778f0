/*
 * String-to-DriveDocumentId function that forwards each call to fromCanonicalId on the supplied
 * companion.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x18(companion: DriveDocumentId.Companion) :
    (String) -> DriveDocumentId by companion::fromCanonicalId
