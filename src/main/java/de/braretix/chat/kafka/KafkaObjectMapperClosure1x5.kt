/*
 * Function object turning a TenantId into its canonical id string.
 */
package de.braretix.chat.kafka

import de.braretix.chat.model.TenantId

internal object KafkaObjectMapperClosure1x5 : (TenantId) -> String by TenantId::toCanonicalId
