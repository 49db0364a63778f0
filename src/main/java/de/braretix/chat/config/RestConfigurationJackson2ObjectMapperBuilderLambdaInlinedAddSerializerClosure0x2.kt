/*
 * Jackson serializer for ChatId: the supplied converter turns the value into text, which is
 * written as a JSON string, so these ids always appear quoted in output.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.chat.model.ChatId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x2(private val toJsonSerializer: (ChatId) -> String) : JsonSerializer<ChatId>() {

  override fun serialize(value: ChatId, gen: JsonGenerator, serializers: SerializerProvider) {
    gen.writeString(toJsonSerializer(value))
  }

}
