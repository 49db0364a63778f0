/*
 * Property editor that binds MobileSyncToken values by decoding request text and encoding back to
 * it.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileSyncToken

internal class RestConfigurationInitBinderInlinedRegisterEditorClosure10(companion: MobileSyncToken.Companion) :
    RestConfigurationCompanionRegisterEditorEditorClosure1x1<MobileSyncToken>(companion::decode, MobileSyncToken::encode)
