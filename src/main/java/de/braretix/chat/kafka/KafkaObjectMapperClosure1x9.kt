/*
 * Function object turning a SearchId into its canonical id string.
 */
package de.braretix.chat.kafka

import de.braretix.chat.model.SearchId

internal object KafkaObjectMapperClosure1x9 : (SearchId) -> String by SearchId::toCanonicalId
