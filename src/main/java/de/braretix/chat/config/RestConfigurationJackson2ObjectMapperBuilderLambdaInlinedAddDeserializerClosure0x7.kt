/*
 * Reads a JabberId from JSON by passing the parser's current token text to a conversion function
 * given at construction; no other parsing is done here.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.business.model.xmpp.JabberId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x7(private val toJsonDeserializer: (String) -> JabberId) : JsonDeserializer<JabberId>() {

  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): JabberId {
    return toJsonDeserializer(p.text)
  }

}
