/*
 * JPA attribute converter that stores a ChatMessagePayload as a JSON string column and reads it
 * back with an injected Jackson ObjectMapper.
 */
package de.braretix.chat.serializer

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import de.braretix.chat.model.ChatMessagePayload
import jakarta.persistence.AttributeConverter
import org.springframework.beans.factory.annotation.Autowired

class ChatMessagePayloadConverter : AttributeConverter<ChatMessagePayload?, String?> {
  /**
   * This must be injected before any conversion runs, or reading the lateinit field throws.
   */
  @Autowired
  private lateinit var objectMapper: ObjectMapper

  override fun convertToDatabaseColumn(attribute: ChatMessagePayload?): String? {
    // A null payload becomes a null column and back again, without using the mapper.
    return attribute?.let {
      objectMapper.writeValueAsString(it)
    }
  }

  override fun convertToEntityAttribute(dbData: String?): ChatMessagePayload? {
    return dbData?.let {
      objectMapper.readValue(it)
    }
  }
}
