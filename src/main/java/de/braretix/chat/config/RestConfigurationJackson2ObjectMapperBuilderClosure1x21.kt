/*
 * Singleton KProperty1 whose get and metadata members all delegate to the MobileImageId::id
 * property reference.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileImageId
import kotlin.reflect.KProperty1

@Suppress("UNUSED")
internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x21 : KProperty1<MobileImageId, String> by MobileImageId::id
