/*
 * Writes a TenantId as a JSON string using a conversion function supplied at construction, so the
 * caller decides the id's text format.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.chat.model.TenantId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x5(private val toJsonSerializer: (TenantId) -> String) : JsonSerializer<TenantId>() {

  override fun serialize(value: TenantId, gen: JsonGenerator, serializers: SerializerProvider) {
    gen.writeString(toJsonSerializer(value))
  }

}
