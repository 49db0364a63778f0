/*
 * String-to-DriveDocumentVersionId function; invoking it calls fromCanonicalId on the companion
 * given at construction.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentVersionId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x20(companion: DriveDocumentVersionId.Companion) :
    (String) -> DriveDocumentVersionId by companion::fromCanonicalId
