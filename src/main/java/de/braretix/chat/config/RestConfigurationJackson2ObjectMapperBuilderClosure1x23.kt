/*
 * Singleton function that turns a MobileSyncToken into the string its encode produces.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileSyncToken

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x23 : (MobileSyncToken) -> String by MobileSyncToken::encode
