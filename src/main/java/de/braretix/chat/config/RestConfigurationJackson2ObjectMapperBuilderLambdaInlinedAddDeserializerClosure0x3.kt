/*
 * Jackson deserializer for ChatMessageId: the current token's text goes to the supplied converter,
 * and any exception the converter throws propagates out of deserialize.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.model.ChatMessageId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x3(private val toJsonDeserializer: (String) -> ChatMessageId) : JsonDeserializer<ChatMessageId>() {

  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ChatMessageId {
    return toJsonDeserializer(p.text)
  }

}
