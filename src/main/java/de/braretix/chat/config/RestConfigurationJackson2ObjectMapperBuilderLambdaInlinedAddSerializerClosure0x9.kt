/*
 * Serializes a DriveDocumentId by writing the text from the injected conversion function as one
 * JSON string; the DriveDocumentId deserializer above reads such text back.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.chat.model.DriveDocumentId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x9(private val toJsonSerializer: (DriveDocumentId) -> String) : JsonSerializer<DriveDocumentId>() {

  override fun serialize(value: DriveDocumentId, gen: JsonGenerator, serializers: SerializerProvider) {
    gen.writeString(toJsonSerializer(value))
  }

}
