/*
 * Emits a MobileImageId as one JSON string whose text comes entirely from the conversion function
 * given to the constructor.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.chat.mobile.model.MobileImageId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x11(private val toJsonSerializer: (MobileImageId) -> String) : JsonSerializer<MobileImageId>() {

  override fun serialize(value: MobileImageId, gen: JsonGenerator, serializers: SerializerProvider) {
    // Only this one string is written for the value; nothing else about the id reaches the output.
    gen.writeString(toJsonSerializer(value))
  }

}
