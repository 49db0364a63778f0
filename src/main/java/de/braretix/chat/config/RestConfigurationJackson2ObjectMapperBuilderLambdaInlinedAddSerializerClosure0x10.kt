/*
 * Writes a DriveDocumentVersionId to JSON as a single string value produced by a conversion
 * function passed in at construction.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.chat.model.DriveDocumentVersionId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x10(private val toJsonSerializer: (DriveDocumentVersionId) -> String) : JsonSerializer<DriveDocumentVersionId>() {

  override fun serialize(value: DriveDocumentVersionId, gen: JsonGenerator, serializers: SerializerProvider) {
    // The function's result always becomes a JSON string, so an id rendered as "42" is emitted
    // quoted rather than as a number.
    gen.writeString(toJsonSerializer(value))
  }

}
