/*
 * Holds an XMPP address as node, domain and optional resource, and converts it to and from its
 * text form.
 */
package de.braretix.chat.business.model.xmpp

import de.braretix.chat.model.ProfileId

data class JabberId(val node: String, val domain: String, val resource: String? = null) {
    override fun toString(): String = (if (node.isEmpty()) domain else "$node@$domain") + (resource?.let { "/$it" } ?: "")

    companion object {
        // Splits at the first slash, then at the first at-sign: a@b/c/d gives node a, domain b,
        // resource c/d, while b alone gives an empty node and domain b.
        fun parse(jid: String): JabberId {
            val bareJid = jid.substringBefore('/')
            val resource = jid.substringAfter('/', "").ifEmpty { null }
            return JabberId(bareJid.substringBefore('@', ""), bareJid.substringAfter('@'), resource)
        }

        fun toJabberId(jid: String): JabberId = parse(jid)

        fun ProfileId.toJabberId(domain: String): JabberId = JabberId(value.toString(), domain)
    }
}
