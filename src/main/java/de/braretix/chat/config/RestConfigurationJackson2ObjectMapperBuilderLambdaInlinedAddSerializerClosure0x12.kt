/*
 * Serializes a MobileSyncToken by converting it to text with an injected function and writing that
 * text as a JSON string.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.chat.mobile.model.MobileSyncToken

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x12(private val toJsonSerializer: (MobileSyncToken) -> String) : JsonSerializer<MobileSyncToken>() {

  override fun serialize(value: MobileSyncToken, gen: JsonGenerator, serializers: SerializerProvider) {
    // Only the function's text reaches the output; no other field of the token is written.
    gen.writeString(toJsonSerializer(value))
  }

}
