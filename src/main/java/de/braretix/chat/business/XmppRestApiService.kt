/*
 * Sends JSON-serialized chat and control messages to an ejabberd server over its REST API, either
 * as direct messages to online profiles or as pubsub stanzas. Public methods serialize a DTO with
 * the object mapper and then follow one of two paths. The direct path queries connected users
 * first, then makes one send_message call per connected recipient. The pubsub path builds
 * create-node, subscription or publish stanzas and passes them to sendStanza. Every HTTP call goes
 * through sendToXmppRestApi, which retries connection failures and turns a non-zero result, a
 * non-OK status or a client error into an XmppException.
 */
package de.braretix.chat.business

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.chat.application.model.ChatMessageDto
import de.braretix.chat.application.model.ControlMessageDto
import de.braretix.chat.business.model.xmpp.CreateNodeStanza
import de.braretix.chat.business.model.xmpp.JabberId
import de.braretix.chat.business.model.xmpp.JabberId.Companion.toJabberId
import de.braretix.chat.business.model.xmpp.PublishItemStanza
import de.braretix.chat.business.model.xmpp.Subscription
import de.braretix.chat.business.model.xmpp.SubscriptionState
import de.braretix.chat.business.model.xmpp.SubscriptionsStanza
import de.braretix.chat.business.model.xmpp.XmppConnectedUsersPayload
import de.braretix.chat.business.model.xmpp.XmppPayload
import de.braretix.chat.business.model.xmpp.XmppSendMessagePayload
import de.braretix.chat.business.model.xmpp.XmppSendStanzaPayload
import de.braretix.chat.business.model.xmpp.XmppStanza
import de.braretix.chat.exception.XmppException
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service
import org.springframework.web.client.ResourceAccessException
import org.springframework.web.client.RestClient
import org.springframework.web.client.RestClientException

/**
 * Business service used for sending JSON messages to a given receiver.
 *
 * @property domain The XMPP domain of the profile.
 * @property xmppHost The name of the configured server.
 * @property xmppPort The port of the ejabberd REST API.
 * @property objectMapper The Jackson object-mapper to use.
 */
@Service
class XmppRestApiService(
    @Value("\${just.chat.domain}")
    private val domain: String,
    @Value("\${server.xmpp.host}")
    private val xmppHost: String,
    @Value("\${server.xmpp.rest-api-port}")
    private val xmppPort: String,
    private val objectMapper: ObjectMapper,
    @Qualifier("ejabberdRestClient") private val restClient: RestClient
) {

    companion object {

        /**
         * Counts retries after the first attempt, so a request is tried at most four times.
         */
        private const val MAX_RETRIES = 3

        @JvmStatic
        private val LOG: Logger = LoggerFactory.getLogger(XmppRestApiService::class.java)
    }

    /**
     * Appears only in error messages; the requests themselves use relative URIs on the injected
     * rest client.
     */
    private val xmppRestApiUrl = "https://$xmppHost:$xmppPort/api/"

    /**
     * Pubsub subdomain that receives every stanza, e.g. domain "example.org" gives
     * "pubsub.example.org".
     */
    private val pubSubRecipient = "pubsub.$domain"

    /**
     * Full JID string of the system account, sent as accountLocalpart in every message and stanza
     * payload.
     */
    private val systemUserId = JabberId("xmpp-system-user", domain).toString()

    /**
     * Sends the given [controlMessageDto] with the given [recipients].
     * Only profiles that are currently online will receive the [controlMessageDto].
     * The sending of the message happens asynchroniously.
     *
     * @param recipients The [ProfileId]s of the profiles to send the [controlMessageDto] to.
     * @param controlMessageDto The message to send.
     */
    @Async
    fun sendControlMessage(recipients: Set<ProfileId>, controlMessageDto: ControlMessageDto) {
        objectMapper.writeValueAsString(controlMessageDto).let {
            // The subject "Notification" marks control messages, while chat messages use
            // "Message".
            sendMessage(recipients, "Notification", it)
        }
    }

    /**
     * Sends the given [chatMessageDto] with the given [recipients].
     * Only profiles that are currently online will receive the [chatMessageDto].
     * The sending of the message happens asynchroniously.
     *
     * @param recipients The [ProfileId]s of the profiles to send the [chatMessageDto] to.
     * @param chatMessageDto The message to send.
     */
    @Async
    fun sendChatMessage(recipients: Set<ProfileId>, chatMessageDto: ChatMessageDto) {
        objectMapper.writeValueAsString(chatMessageDto).let {
            sendMessage(recipients, "Message", it)
        }
    }

    /**
     * The node is created before the subscriptions are sent. If creation returns a non-zero
     * result, an XmppException is thrown and no subscription is attempted. All subscribers go in a
     * single stanza.
     */
    @Async
    fun sendSubscribeStanza(nodeName: String, subscribers: List<ProfileId>) {
        sendStanza(CreateNodeStanza(nodeName))

        subscribers.map {
            Subscription(
                jid = it.toJabberId(domain),
                node = nodeName,
                subscription = SubscriptionState.SUBSCRIBE
            )
        }.let {
            sendStanza(SubscriptionsStanza(nodeName, it))
        }
    }

    /**
     * Only removes subscriptions and leaves the node in place. An empty list still sends a stanza
     * with no entries.
     */
    @Async
    fun sendUnsubscribeStanza(nodeName: String, subscribers: List<ProfileId>) {
        subscribers.map {
            Subscription(
                jid = it.toJabberId(domain),
                node = nodeName,
                subscription = SubscriptionState.UNSUBSCRIBE
            )
        }.let {
            sendStanza(SubscriptionsStanza(nodeName, it))
        }
    }

    /**
     * The same JSON item is published to nodeName and then to each user group's node.
     */
    @Async
    fun publishChatMessage(nodeName: String, chatMessageDto: ChatMessageDto, userGroupIds: Set<UserGroupId>) {
        objectMapper.writeValueAsString(chatMessageDto).let {
            sendPublishStanza(it, nodeName, userGroupIds)
        }
    }

    @Async
    fun publishControlMessage(nodeName: String, controlMessageDto: ControlMessageDto, userGroupIds: Set<UserGroupId>) {
        objectMapper.writeValueAsString(controlMessageDto).let {
            sendPublishStanza(it, nodeName, userGroupIds)
        }
    }

    /**
     * The REST call returns an integer result, where 0 means success. Any other value throws an
     * exception that contains the payload.
     */
    @Async
    fun sendStanza(stanza: XmppStanza) {
        XmppSendStanzaPayload(
            accountLocalpart = systemUserId,
            domainRecipient = pubSubRecipient,
            stanza = stanza.toXMLString()
        ).also { payload ->
            sendToXmppRestApi<Int>(payload).let {
                if (it != 0) {
                    throw XmppException("Sending stanza payload $payload resulted in error ($it)")
                }
            }
        }
    }

    private fun sendMessage(recipients: Set<ProfileId>, subject: String, body: String) {
        // Returning early on an empty set avoids the connected_users request.
        if (recipients.isEmpty()) {
            return
        }

        // get all profiles that are currently connected to our xmpp-server.
        val connectedUsers = getConnectedUsers()

        // Get JabberIds of recipients which are currently connected to the xmpp-server.
        val jabberIds = recipients.intersect(connectedUsers)
            .map { it.toJabberId(domain) }
            .toSet()

        // Send message to all connected users
        for (recipientJabberId in jabberIds) {
            XmppSendMessagePayload(
                accountLocalpart = systemUserId,
                receiver = recipientJabberId.toString(),
                subject = subject,
                body = body
            ).also { payload ->
                sendToXmppRestApi<Int>(payload).let {
                    if (it != 0) {
                        // Throwing inside the loop leaves the remaining recipients unsent.
                        throw XmppException("Sending message payload $payload resulted in error ($it)")
                    }
                }
            }
        }
    }

    private fun sendPublishStanza(payload: String, nodeName: String, userGroupIds: Set<UserGroupId>) {
        // The main node is published first, then one item per user group, using the group's
        // canonical id as the node name. A failure stops the remaining publishes.
        sendStanza(PublishItemStanza(nodeName, payload))

        userGroupIds.forEach {
            sendStanza(PublishItemStanza(it.toCanonicalId(), payload))
        }
    }

    /**
     * Keeps only JIDs on this domain whose node is a number. For example, "42@domain" becomes
     * ProfileId(42), while "admin@domain" or a JID on another domain is dropped. Duplicate
     * sessions collapse in the set.
     */
    private fun getConnectedUsers(): Set<ProfileId> {
        XmppConnectedUsersPayload
            .let { sendToXmppRestApi<List<String>>(it) }
            .asSequence()
            .map(JabberId.Companion::toJabberId)
            .filter { jabberId -> jabberId.domain == domain }
            .mapNotNull { jabberId -> jabberId.node.toLongOrNull() }
            .map(::ProfileId)
            .toSet()
            .also { return it }
    }

    /**
     * T is reified so that toEntity receives its runtime class, either Int for commands or List of
     * String for connected_users. The body is serialized once and reused on every retry, with an
     * explicit content length.
     */
    private inline fun <reified T : Any> sendToXmppRestApi(payload: XmppPayload): T {
        val (restEndpoint, httpMethod) = when (payload) {
            is XmppSendMessagePayload -> "send_message" to HttpMethod.POST
            is XmppConnectedUsersPayload -> "connected_users" to HttpMethod.GET
            is XmppSendStanzaPayload -> "send_stanza" to HttpMethod.POST
        }

        try {
            val body = objectMapper.writeValueAsBytes(payload)
            val result = retryEjabberd {
                restClient.method(httpMethod)
                    .uri(restEndpoint)
                    .body(body)
                    .contentLength(body.size.toLong())
                    .contentType(MediaType.APPLICATION_JSON)
                    .retrieve()
                    .toEntity(T::class.java)
            }

            // A 200 response with an empty body is also treated as a failure.
            return if (result.statusCode == HttpStatus.OK) {
                result.body ?: throw XmppException("ejabberd returned nothing for command $restEndpoint")
            } else {
                throw XmppException("Sending command $restEndpoint failed with http status: ${result.statusCode.value()}")
            }
        } catch (e: RestClientException) {
            // This catch also covers a ResourceAccessException that is rethrown after the retries
            // are used up.
            throw XmppException("Could not access ejabberd at: $xmppRestApiUrl$restEndpoint", e)
        }
    }

    /**
     * A tail call, so retrying adds no stack frames.
     */
    @Suppress("TooGenericExceptionCaught")
    private tailrec fun <T> retryEjabberd(count: Int = 1, block: () -> T): T {
        try {
            return block()
        } catch (e: ResourceAccessException) {
            // Attempts 1 to 3 log a warning, wait 200 ms and retry. Attempt 4 logs an error and
            // rethrows. Other exceptions bypass the retry entirely.
            return if (count <= MAX_RETRIES) {
                LOG.warn("Error sending to ejabberd: \"$e\" ... attempt $count/$MAX_RETRIES")
                Thread.sleep(200)
                retryEjabberd(count + 1, block)
            } else {
                LOG.error("Error sending to ejabberd: \"$e\" ... attempt $count/$MAX_RETRIES")
                throw e
            }
        }
    }
}
