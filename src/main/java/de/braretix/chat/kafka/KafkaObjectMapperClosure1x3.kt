/*
 * Function object turning a UserGroupId into its canonical id string.
 */
package de.braretix.chat.kafka

import de.braretix.chat.model.UserGroupId

internal object KafkaObjectMapperClosure1x3 : (UserGroupId) -> String by UserGroupId::toCanonicalId
