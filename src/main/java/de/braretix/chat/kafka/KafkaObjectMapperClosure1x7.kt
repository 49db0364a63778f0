/*
 * Function object turning a ChatMessageId into its canonical id string.
 */
package de.braretix.chat.kafka

import de.braretix.chat.model.ChatMessageId

internal object KafkaObjectMapperClosure1x7 : (ChatMessageId) -> String by ChatMessageId::toCanonicalId
