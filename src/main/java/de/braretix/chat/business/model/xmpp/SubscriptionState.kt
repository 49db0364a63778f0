/*
 * Each state carries the text written into the subscription attribute.
 */
package de.braretix.chat.business.model.xmpp

enum class SubscriptionState(val value: String) {
    SUBSCRIBE("subscribed"),
    UNSUBSCRIBE("none"),
}
