/*
 * Integration tests for chat search: chats are created, renamed and deleted through
 * ChatApplicationService. The tests then check what the index returns through
 * SearchServiceInternalConnector, and what the suggestion methods of SearchApplicationService and
 * SearchService return. Checks that wait for indexing run inside eventually, whose block value is
 * handed back. The first test also removes a document from the search service over HTTP and
 * expects the loader's reindex to restore it.
 */
package de.braretix.chat.search

import de.braretix.chat.ChatTestSupport
import de.braretix.chat.application.ChatApplicationService
import de.braretix.chat.application.SearchApplicationService
import de.braretix.chat.application.model.ChatSearchResultDto
import de.braretix.chat.application.model.CreateChatDto
import de.braretix.chat.application.model.ProfileSearchResultDto
import de.braretix.chat.business.SearchService
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.PageOffset
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.SearchSortType
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.search.shared.DefaultSolrIndexDataLoader
import de.braretix.search.shared.SearchServiceInternalConnector
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchSortBy
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import de.braretix.search.shared.model.ProfileId as SearchProfileId
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.TenantId as SearchTenantId

class SuggestTest : ChatTestSupport() {
    @Autowired lateinit var chats: ChatApplicationService
    @Autowired lateinit var search: SearchApplicationService
    @Autowired lateinit var searchService: SearchService
    @Autowired lateinit var loader: DefaultSolrIndexDataLoader
    @Autowired lateinit var connector: SearchServiceInternalConnector
    @Value("\${just.search.url}") lateinit var searchUrl: String

    /**
     * A 't' plus the 32 hex digits of a random UUID with its dashes removed, made per test class
     * instance, so titles built from it differ from those of other instances.
     */
    private val token = "t" + UUID.randomUUID().toString().replace("-", "")

    /**
     * Creates a chat as profile [by] and returns its generated id. Every participant, the creator
     * included, gets MANAGER, and associate keeps a creator who is also listed in members only
     * once.
     */
    private fun create(type: ChatType, title: String, by: Long, vararg members: Long): ChatId = ChatId.generate().also {
        val participants = (members.toList() + by).associate { p -> ProfileId(p) as ParticipantId to PermissionType.MANAGER }
        chats.createChat(it, CreateChatDto(type, title, participants), null, authContext(by))
    }

    /** Chats of the search stand-in's index that [profile] may see, newest first. */
    private fun indexed(query: String, profile: Long = 2) = connector.search(
        SearchParam(SearchTenantId(UUID.fromString(TENANT)), SearchProfileId(profile), setOf(SearchType.CHAT), query, limit = 100, sortBy = SearchSortBy.CREATED_AT),
    ).results.associate { it.id to it.title }

    @Test
    fun `the loader hands new, changed and deleted chats to the search service and reindexes all chats`() {
        // Profile 4 is not a participant of the group, which the empty result for profile 4 below
        // relies on. The one-on-one chat has an empty title and is expected under its partners'
        // names.
        val group = create(ChatType.MULTI_USER_CHAT, "Loader $token", 2, 3)
        val direct = create(ChatType.ONE_ON_ONE, "", 2, 4)
        eventually {
            assertThat(indexed(token)).containsExactly(entry(group, "Loader $token"))
            assertThat(indexed("Brandt Dietz")).containsEntry(direct.toString(), "Ben Brandt, David Dietz")
        }
        // Runs once, after the group was seen indexed. The one-on-one chat of profile 4 does not
        // match because its title lacks the token.
        assertThat(indexed(token, profile = 4)).isEmpty()

        chats.updateUserGroupChatTitle(group, "Changed $token", authContext(2))
        eventually { assertThat(indexed(token)).containsExactly(entry(group, "Changed $token")) }
        chats.deleteChat(group, authContext(2))
        eventually { assertThat(indexed(token)).isEmpty() }

        // Deletes the one-on-one chat's document directly at the search service, with its id in a
        // JSON array, so the chat service sends no update for it before the reindex below.
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create("$searchUrl/internal/search/documents/delete")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("[\"$direct\"]")).build(), HttpResponse.BodyHandlers.discarding())
        loader.handleReindexForTypes(setOf(SearchType.CHAT), null)
        // eventually gets 120 here, a larger argument than in its other calls, while the reindex
        // hands the chats over again.
        eventually(120) { assertThat(indexed("Brandt Dietz")).containsKey(direct.toString()) }
    }

    @Test
    fun `suggestChat returns group chats, also through the searcher's user groups, and persons with their one-on-one chat, suggestUser persons`() {
        val group = create(ChatType.MULTI_USER_CHAT, "Suggest $token", 3, 1)
        val direct = chats.getOrCreateOneOnOneChat(ProfileId(4), authContext(3)).id
        // The size check fails the block until exactly one chat is found; the block then returns
        // that list for the checks below.
        val chatResults = eventually {
            search.suggestChat(token, SearchSortType.RELEVANCE, 0, 10, authContext(3), false).content.also { assertThat(it).hasSize(1) }
        }
        val chat = chatResults.single() as ChatSearchResultDto
        assertThat(chat.id).isEqualTo(group)
        assertThat(chat.result.title).isEqualTo("Suggest $token")
        // With the last argument true, the group chat is no longer found, while profile 4 still
        // is, further down.
        assertThat(search.suggestChat(token, SearchSortType.RELEVANCE, 0, 10, authContext(3), true).content).isEmpty()

        val team = ChatId.generate().also {
            // Profile 2 is not a participant, so it can reach this chat only through the user
            // group TEAM_ALPHA, which holds READER.
            val participants = mapOf<ParticipantId, PermissionType>(ProfileId(1) to PermissionType.MANAGER, UserGroupId(UUID.fromString(TEAM_ALPHA)) to PermissionType.READER)
            chats.createChat(it, CreateChatDto(ChatType.MULTI_USER_CHAT, "Team $token", participants), null, authContext(1))
        }
        eventually { assertThat(search.suggestChat("Team $token", SearchSortType.RELEVANCE, 0, 10, authContext(2), false).content.map { it.id }).containsExactly(team) }

        // one-on-one chats come back as the partner, carrying the chat's id
        val persons = search.suggestChat("David Dietz", SearchSortType.ALPHABETICAL, 0, 10, authContext(3), false).content
        // single fails unless exactly one result has profile 4's id, and containsExactly then
        // demands that it is the only result.
        assertThat(persons).containsExactly(persons.single { it.id == ProfileId(4) })
        assertThat((persons.single() as ProfileSearchResultDto).oneOnOneChatId).isEqualTo(direct)
        assertThat(search.suggestChat("Dietz", SearchSortType.ALPHABETICAL, 0, 10, authContext(3), true).content.map { it.id })
            .containsExactly(ProfileId(4))

        val users = searchService.suggestUser("Brandt", ProfileId(1), TenantId(UUID.fromString(TENANT)), PageOffset(0, 10))
        // Profile 1 searching 'Brandt' gets only profile 2, with its id as the string 'PROFILE,2'
        // and its full name.
        assertThat(users.content.map { it.id to it.name }).containsExactly("PROFILE,2" to "Ben Brandt")
    }

    /**
     * indexed keys its map by id strings, so the expected entry uses the ChatId's string form.
     */
    private fun entry(id: ChatId, title: String) = org.assertj.core.api.Assertions.entry(id.toString(), title)
}
