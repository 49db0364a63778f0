/*
 * One JID's subscription state on a named pubsub node.
 */
package de.braretix.chat.business.model.xmpp

data class Subscription(
    val jid: JabberId,
    val node: String,
    val subscription: SubscriptionState,
)
