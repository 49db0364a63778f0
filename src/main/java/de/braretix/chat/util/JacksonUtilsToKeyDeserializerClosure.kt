/*
 * Jackson key deserializer that passes each map key string to a stored function and returns its
 * result.
 */
package de.braretix.chat.util

import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.KeyDeserializer

class JacksonUtilsToKeyDeserializerClosure(private val deserializer: (String) -> Any?) : KeyDeserializer() {

  override fun deserializeKey(key: String, ctxt: DeserializationContext): Any? = deserializer(key)

}
