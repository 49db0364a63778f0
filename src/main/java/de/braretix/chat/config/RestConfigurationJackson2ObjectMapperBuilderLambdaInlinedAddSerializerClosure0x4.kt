/*
 * Jackson serializer for ProfileId: the supplied converter turns the value into text, which is
 * written as a JSON string, so these ids always appear quoted in output.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.chat.model.ProfileId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x4(private val toJsonSerializer: (ProfileId) -> String) : JsonSerializer<ProfileId>() {

  override fun serialize(value: ProfileId, gen: JsonGenerator, serializers: SerializerProvider) {
    gen.writeString(toJsonSerializer(value))
  }

}
