/*
 * Property editor that binds DriveDocumentVersionId values from and to their canonical id strings.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentVersionId

internal class RestConfigurationInitBinderInlinedRegisterEditorClosure5(companion: DriveDocumentVersionId.Companion) :
    RestConfigurationCompanionRegisterEditorEditorClosure1x1<DriveDocumentVersionId>(companion::fromCanonicalId, DriveDocumentVersionId::toCanonicalId)
