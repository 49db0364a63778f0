/*
 * Serializes a UserGroupId to a JSON string value, taking the text from the function injected
 * through the constructor.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.chat.model.UserGroupId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x6(private val toJsonSerializer: (UserGroupId) -> String) : JsonSerializer<UserGroupId>() {

  override fun serialize(value: UserGroupId, gen: JsonGenerator, serializers: SerializerProvider) {
    // Exceptions from the conversion function propagate out of this call.
    gen.writeString(toJsonSerializer(value))
  }

}
