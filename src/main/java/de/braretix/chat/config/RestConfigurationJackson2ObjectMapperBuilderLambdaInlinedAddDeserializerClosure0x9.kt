/*
 * Converts JSON text into a DriveDocumentId through an injected string-to-id function, so all
 * knowledge of the id's format stays outside this deserializer.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.model.DriveDocumentId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x9(private val toJsonDeserializer: (String) -> DriveDocumentId) : JsonDeserializer<DriveDocumentId>() {

  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DriveDocumentId {
    // Any exception the conversion function throws leaves this method uncaught.
    return toJsonDeserializer(p.text)
  }

}
