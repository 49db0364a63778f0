/*
 * Builds a ChatMessageAttachmentId from JSON by handing the current token's text to a function
 * supplied when the deserializer is created.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.model.ChatMessageAttachmentId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x8(private val toJsonDeserializer: (String) -> ChatMessageAttachmentId) : JsonDeserializer<ChatMessageAttachmentId>() {

  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ChatMessageAttachmentId {
    // The token's text form is used, so a JSON number 7 reaches the function as the string "7".
    return toJsonDeserializer(p.text)
  }

}
