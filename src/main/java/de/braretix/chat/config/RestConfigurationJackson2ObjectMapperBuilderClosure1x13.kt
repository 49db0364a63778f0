/*
 * Singleton function that renders a JabberId as the string from its toString.
 */
package de.braretix.chat.config

import de.braretix.chat.business.model.xmpp.JabberId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x13 : (JabberId) -> String by JabberId::toString
