/*
 * Keeps the chat search index in step with chat data. Spring event listeners turn chat creation,
 * updates, deletions, participant changes and profile updates into full-index requests on the
 * shared queue, keyed by searchable chat ids. When the base loader later asks for documents,
 * loadFullData turns those ids back into chats, loads their participants and, for one-on-one
 * chats, the partners' profiles. It then builds one document per chat, visible only to its
 * participants' roles. getAllSearchableIdForType streams every chat id for a CHAT reindex, inside
 * the read-only transaction opened by handleReindexForTypes.
 */
package de.braretix.chat.search

import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.event.ChatCreatedEvent
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.business.model.event.ChatsDeletedEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.Id
import de.braretix.chat.model.ProfileId
import de.braretix.permission.client.model.Role
import de.braretix.search.shared.DefaultSolrIndexDataLoader
import de.braretix.search.shared.LoaderContext
import de.braretix.search.shared.SolrIndexQueue
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import java.util.stream.Stream
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
internal class ChatSolrIndexDataLoader(
    @Value("\${just.version}") private val justVersion: String,
    private val solrIndexQueue: SolrIndexQueue,
    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
    private val profileService: ProfileService,
) : DefaultSolrIndexDataLoader(JustApp.CHAT, justVersion, solrIndexQueue) {
    @EventListener
    internal fun handleChatCreated(evt: ChatCreatedEvent) {
        // Only multi-user chats are queued when created; a new one-on-one chat is not queued by
        // this handler.
        when (evt.chat) {
            is MultiUserChat -> queueFullIndex(evt.chatId)
            is OneOnOneChat -> Unit
        }
    }

    @EventListener
    internal fun handleChatUpdated(evt: ChatUpdatedEvent) {
        queueFullIndex(evt.chatId)
    }

    @EventListener
    internal fun handleChatsDeleted(evt: ChatsDeletedEvent) {
        // Deleted chats are queued like any other; loadFullData finds no chat for these ids and
        // returns null for them.
        queueFullIndex(evt.chatIds)
    }

    @EventListener
    internal fun handleChatParticipantsChanged(evt: ChatParticipantsChangedEvent) {
        queueFullIndex(evt.chatId)
    }

    @EventListener
    internal fun handleProfileUpdated(evt: ProfileUpdatedEvent) {
        // One-on-one titles are built from the partners' profiles, so a profile change re-queues
        // every one-on-one chat the profile belongs to. Multi-user chats have their own title and
        // are not queued here.
        val chatIds = this.chatParticipantService.findOneOnOneChatIdsByProfileId(evt.profileId)
        queueFullIndex(chatIds)
    }

    private fun queueFullIndex(id: ChatId) {
        queueFullIndex(listOf(id))
    }

    private fun queueFullIndex(ids: Collection<ChatId>) {
        // Ids are turned into searchable ids before queueing; loadFullData turns them back with
        // Id.toId.
        val idStrings = ids.map { it.toSearchableId() }
        solrIndexQueue.queueFullIndex(idStrings, SearchType.CHAT)
    }

    public override fun loadFullData(
        ids: List<SearchableId>,
        context: LoaderContext,
    ): Map<SearchableId, JustSocialFullUpdateSolrDocument?> {
        // Ids that do not resolve to a ChatId are dropped, and duplicates collapse in the set. For
        // example, with one chat id and one profile id in the input, only the chat is loaded, and
        // the profile id maps to null in the result.
        val chatIds = ids.map { Id.toId(it) }.filterIsInstance<ChatId>().toSet()
        if (chatIds.isEmpty()) {
            return emptyMap()
        }

        val chats = chatService.findByIds(chatIds)
        val chatParticipants = chatParticipantService.findByChatIds(chats.keys)
        val oneOnOneChatPartners = loadOneOnOneChatPartners(chats, chatParticipants)
        // A chat's visibility is the set of its participants' roles; a chat with no participant
        // entry falls back to an empty set below.
        val chatPartnerRoles = chatParticipants.mapValues { (_, v) -> v.map { it.participantId.toRole() }.toSet() }

        // Documents are keyed by their searchable id, so each input id can look up its own
        // document directly.
        val documents = chats.values.map { chat ->
            when (chat) {
                is MultiUserChat -> toSolrDocument(
                    chat = chat,
                    visibleForRoles = chatPartnerRoles[chat.id] ?: setOf(),
                )
                is OneOnOneChat -> toSolrDocument(
                    chat = chat,
                    visibleForRoles = chatPartnerRoles[chat.id] ?: setOf(),
                    title = (oneOnOneChatPartners[chat.id] ?: listOf())
                        .sortedWith(ChatSolrIndexDataLoaderLoadFullDataLambdaInlinedSortedByClosure2x1())
                        .joinToString(
                            transform = ChatSolrIndexDataLoaderLoadFullDataDocumentsClosure1x2,
                        ),
                )
            }
        }.associateBy { it.id }
        // ids without a loaded chat map to null
        return ids.associateWith { documents[it] }
    }

    /**
     * This override only adds the read-only transaction, which spans the whole reindex run of the
     * base implementation.
     */
    @Transactional(readOnly = true)
    override fun handleReindexForTypes(
        types: Set<SearchType>,
        tenantId: TenantId?,
    ) {
        super.handleReindexForTypes(types, tenantId)
    }

    override fun getAllSearchableIdForType(
        type: SearchType,
        tenantId: TenantId?,
    ): Stream<SearchableId> {
        // Only CHAT is supported; any other type throws IllegalStateException through error().
        return when (type) {
            SearchType.CHAT -> (
                chatService.streamAllIds()
            ).map { it.toSearchableId() }

            else -> error("Unsupported searchType $type for ${handlerTypes()}")
        }
    }

    private fun loadOneOnOneChatPartners(
        chats: Map<ChatId, Chat>,
        chatParticipants: Map<ChatId, List<ChatParticipant>>,
    ): Map<ChatId, List<Profile>> {
        // Only one-on-one chats need partner profiles, so multi-user chats are left out of the
        // profile lookup.
        val oneOnOneChatIds = chats.values.filterIsInstance<OneOnOneChat>().map { it.id }.toSet()
        // Participants whose id is not a ProfileId are skipped, and all remaining profiles are
        // fetched in one batch.
        val participantIds = oneOnOneChatIds
            .mapNotNull { chatId -> chatParticipants[chatId] }
            .flatten()
            .map { it.participantId }
            .filterIsInstance<ProfileId>()
            .toSet()
        val profilesById = profileService.findByIds(participantIds)
        // Each one-on-one chat maps to the profiles that were found. Participants without a loaded
        // profile are dropped, and a chat with no participants maps to an empty list.
        return oneOnOneChatIds.associateWith { chatId ->
            chatParticipants.getOrDefault(chatId, listOf()).mapNotNull { participant ->
                profilesById[participant.participantId]
            }
        }
    }

    companion object {
        /**
         * Key of the categoric field that tells chat kinds apart: MULTI_USER_CHAT or ONE_ON_ONE.
         */
        const val CHAT_TYPE = "CHAT_TYPE"

        /**
         * Both id and userVisibleId are the searchable chat id. The roles become strings in a
         * LinkedHashSet, which keeps the set's iteration order.
         */
        private fun toSolrDocument(
            chat: MultiUserChat,
            visibleForRoles: Set<Role>,
        ) = JustSocialFullUpdateSolrDocument(
            id = chat.id.toSearchableId(),
            title = chat.title,
            justApp = JustApp.CHAT,
            searchType = SearchType.CHAT,
            tenantId = TenantId(chat.tenantId.value),
            updatedAt = chat.updatedAt,
            createdAt = chat.createdAt,
            userVisibleId = chat.id.toSearchableId(),
            onlyVisibleForRoles = visibleForRoles.mapTo(LinkedHashSet(), Role::asString),
            categoricSearchFields = mapOf(
                CHAT_TYPE to listOf("MULTI_USER_CHAT"),
            ),
        )

        /**
         * Same fields as the multi-user document, except that the title is passed in by the caller
         * instead of read from the chat.
         */
        private fun toSolrDocument(
            chat: OneOnOneChat,
            visibleForRoles: Set<Role>,
            title: String,
        ) = JustSocialFullUpdateSolrDocument(
            id = chat.id.toSearchableId(),
            title = title,
            justApp = JustApp.CHAT,
            searchType = SearchType.CHAT,
            tenantId = TenantId(chat.tenantId.value),
            updatedAt = chat.updatedAt,
            createdAt = chat.createdAt,
            userVisibleId = chat.id.toSearchableId(),
            onlyVisibleForRoles = visibleForRoles.mapTo(LinkedHashSet(), Role::asString),
            categoricSearchFields = mapOf(
                CHAT_TYPE to listOf("ONE_ON_ONE"),
            ),
        )
    }
}
