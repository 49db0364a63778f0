/*
 * Singleton String-to-MobileImageId function that calls the MobileImageId constructor on each
 * invocation.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileImageId

@Suppress("UNUSED")
internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x22 : (String) -> MobileImageId by ::MobileImageId
