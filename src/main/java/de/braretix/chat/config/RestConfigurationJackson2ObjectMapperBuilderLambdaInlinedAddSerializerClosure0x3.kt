/*
 * Jackson serializer for ChatMessageId: the supplied converter turns the value into text, which is
 * written as a JSON string, so these ids always appear quoted in output.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.chat.model.ChatMessageId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x3(private val toJsonSerializer: (ChatMessageId) -> String) : JsonSerializer<ChatMessageId>() {

  override fun serialize(value: ChatMessageId, gen: JsonGenerator, serializers: SerializerProvider) {
    gen.writeString(toJsonSerializer(value))
  }

}
