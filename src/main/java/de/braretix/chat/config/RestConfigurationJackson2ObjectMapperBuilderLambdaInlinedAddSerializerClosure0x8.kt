/*
 * Emits a ChatMessageAttachmentId as a JSON string value whose content comes from the function
 * passed to the constructor.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

import de.braretix.chat.model.ChatMessageAttachmentId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x8(private val toJsonSerializer: (ChatMessageAttachmentId) -> String) : JsonSerializer<ChatMessageAttachmentId>() {

  override fun serialize(value: ChatMessageAttachmentId, gen: JsonGenerator, serializers: SerializerProvider) {
    // The result is always written as a string token even when it looks numeric, so "15" stays
    // quoted.
    gen.writeString(toJsonSerializer(value))
  }

}
