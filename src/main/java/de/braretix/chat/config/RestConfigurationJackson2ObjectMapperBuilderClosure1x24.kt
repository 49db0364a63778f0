/*
 * String-to-MobileSyncToken function that forwards each call to decode on the given companion.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileSyncToken

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x24(companion: MobileSyncToken.Companion) :
    (String) -> MobileSyncToken by companion::decode
