/*
 * Property editor that binds DriveDocumentId values from and to their canonical id strings.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentId

internal class RestConfigurationInitBinderInlinedRegisterEditorClosure4(companion: DriveDocumentId.Companion) :
    RestConfigurationCompanionRegisterEditorEditorClosure1x1<DriveDocumentId>(companion::fromCanonicalId, DriveDocumentId::toCanonicalId)
