/*
 * Jackson deserializer that builds a DriveDocumentVersionId by passing the parser's current token
 * text to the injected converter.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.chat.model.DriveDocumentVersionId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x10(private val toJsonDeserializer: (String) -> DriveDocumentVersionId) :
    JsonDeserializer<DriveDocumentVersionId>() {
    /**
     * p.text yields the token's text, so a number token 12 reaches the converter as the string
     * "12".
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DriveDocumentVersionId =
        toJsonDeserializer(p.text)
}
