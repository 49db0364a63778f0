/*
 * Event asking to subscribe or unsubscribe a list of profiles on a named pubsub node.
 */
package de.braretix.chat.kafka.model

import de.braretix.chat.model.ProfileId

data class KafkaPubSubOperation(
    val nodeName: String,
    val type: Type,
    val profileIds: List<ProfileId>,
) {
    enum class Type {
        SUBSCRIBE,
        UNSUBSCRIBE,
    }
}
