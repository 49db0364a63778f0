/*
 * Jackson serializer for ParticipantId: the supplied converter turns the value into text, which is
 * written as a JSON string, so these ids always appear quoted in output.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.chat.model.ParticipantId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x1(private val toJsonSerializer: (ParticipantId) -> String) : JsonSerializer<ParticipantId>() {

  override fun serialize(value: ParticipantId, gen: JsonGenerator, serializers: SerializerProvider) {
    gen.writeString(toJsonSerializer(value))
  }

}
