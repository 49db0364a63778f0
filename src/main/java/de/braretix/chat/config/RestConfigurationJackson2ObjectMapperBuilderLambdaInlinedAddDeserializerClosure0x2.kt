/*
 * Jackson deserializer for ChatId: the current token's text goes to the supplied converter, and
 * any exception the converter throws propagates out of deserialize.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.model.ChatId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x2(private val toJsonDeserializer: (String) -> ChatId) : JsonDeserializer<ChatId>() {

  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ChatId {
    return toJsonDeserializer(p.text)
  }

}
