/*
 * String-to-JabberId function that forwards each call to parse on the given companion.
 */
package de.braretix.chat.config

import de.braretix.chat.business.model.xmpp.JabberId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x14(companion: JabberId.Companion) : (String) -> JabberId by companion::parse
