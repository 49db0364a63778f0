/*
 * Checks the Solr chat core: how chat and message changes reach it through the search-update
 * topic, how a full reindex rebuilds it, and how searchMessages filters, sorts, pages and
 * highlights. Tests drive the application services, then poll the leader Solr client by document
 * id until fields show up, change or vanish. A random token of letters and digits marks every
 * title and text, so searches and checks match only the current test's data.
 */
package de.braretix.chat.search

import de.braretix.chat.ChatTestSupport
import de.braretix.chat.application.ChatApplicationService
import de.braretix.chat.application.ChatMessageApplicationService
import de.braretix.chat.application.ChatParticipantApplicationService
import de.braretix.chat.application.SearchApplicationService
import de.braretix.chat.application.model.CreateChatDto
import de.braretix.chat.application.model.SaveChatMessageDto
import de.braretix.chat.application.model.SavePersonMentionDto
import de.braretix.chat.kafka.search.ChatCoreSearchUpdateIndexProducer
import de.braretix.chat.model.ChatCoreSearchSortType
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import java.util.Locale
import java.util.UUID
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.common.SolrDocument
import org.apache.solr.common.SolrInputDocument
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.mock.web.MockMultipartFile

class ChatCoreSearchTest : ChatTestSupport() {
    @Autowired lateinit var chats: ChatApplicationService
    @Autowired lateinit var messages: ChatMessageApplicationService
    @Autowired lateinit var participants: ChatParticipantApplicationService
    @Autowired lateinit var search: SearchApplicationService
    @Autowired lateinit var solrIndexService: SolrIndexService
    @Autowired lateinit var kafkaTemplate: KafkaTemplate<String, String>
    @Autowired @Qualifier("chatCoreLeaderSolrClient") lateinit var solr: SolrClient

    /**
     * Holds only letters and digits, so it sits in titles and texts as one word.
     */
    private val token = "t" + UUID.randomUUID().toString().replace("-", "")

    /**
     * A get by id that returns null once the document is gone.
     */
    private fun doc(id: Any): SolrDocument? = solr.getById(id.toString())

    /**
     * Profile 1 is always manager; the given members are added with their permissions.
     */
    private fun groupChat(title: String, vararg members: Pair<ParticipantId, PermissionType>): ChatId =
        ChatId.generate().also {
            chats.createChat(it, CreateChatDto(ChatType.MULTI_USER_CHAT, title, mapOf(ProfileId(1) to PermissionType.MANAGER, *members)), null, authContext(1))
        }

    /**
     * Posts as the given profile and returns only the new message's id.
     */
    private fun post(chatId: ChatId, text: String?, profile: Long = 1, files: List<MockMultipartFile> = emptyList(), mentions: List<SavePersonMentionDto> = emptyList()) =
        messages.createChatMessage(chatId, SaveChatMessageDto(text), files, mentions, authContext(profile)).id

    @Test
    fun `index upkeep sends chats and messages through the topic into Solr and removes deleted ones`() {
        val chatId = groupChat("Index $token", ProfileId(2) to PermissionType.WRITER)
        // The text holds a mention placeholder. The index must store the mentioned person's
        // display name in its place.
        val messageId = post(chatId, "hello $token @[PROFILE,2]", mentions = listOf(SavePersonMentionDto(ProfileId(2), "Ben Brandt")))
        // Two messages with only an attachment. The PDF's file name must appear in the indexed
        // attachments; the PNG's must not.
        val pdf = post(chatId, null, files = listOf(MockMultipartFile("files", "report-$token.pdf", "application/pdf", byteArrayOf(1))))
        val png = post(chatId, null, files = listOf(MockMultipartFile("files", "photo-$token.png", "image/png", byteArrayOf(2))))
        eventually {
            assertThat(doc(chatId)!!.getFieldValue("title")).isEqualTo("Index $token")
            assertThat(doc(chatId)!!.getFieldValues("participants")).containsExactlyInAnyOrder("PROFILE,1", "PROFILE,2")
            val message = doc(messageId)!!
            assertThat(message.getFieldValue("message")).isEqualTo("hello $token @Ben Brandt")
            assertThat(message.getFieldValue("author_id")).isEqualTo("PROFILE,1")
            assertThat(message.getFieldValue("chat_id")).isEqualTo(chatId.toString())
            assertThat(doc(pdf)!!.getFieldValues("attachments")).containsExactly("report-$token.pdf")
            assertThat(doc(png)!!.getFieldValues("attachments")).isNull()
        }

        chats.updateUserGroupChatTitle(chatId, "Renamed $token", authContext(1))
        // Replacing profile 2 with a reader group changes the participants field to profile 1 and
        // the group's id.
        participants.setParticipants(chatId, mapOf(ProfileId(1) to PermissionType.MANAGER, UserGroupId(UUID.fromString(TEAM_ALPHA)) to PermissionType.READER), authContext(1))
        messages.edit(messageId, "edited $token", emptyList(), authContext(1))
        messages.deleteChatMessage(png, authContext(1))
        eventually {
            assertThat(doc(chatId)!!.getFieldValue("title")).isEqualTo("Renamed $token")
            assertThat(doc(chatId)!!.getFieldValues("participants")).containsExactlyInAnyOrder("PROFILE,1", "USER_GROUP,$TEAM_ALPHA")
            assertThat(doc(messageId)!!.getFieldValue("message")).isEqualTo("edited $token")
            assertThat(doc(png) == null).isTrue()
        }

        // a record that cannot be parsed is skipped: the next record of the same chat (same partition) is still indexed
        kafkaTemplate.send(ChatCoreSearchUpdateIndexProducer.TOPIC, chatId.toString(), "not json").get()
        // A valid JSON array whose single id has a UUID part that cannot be parsed; it is a second
        // kind of bad record under the same key.
        kafkaTemplate.send(ChatCoreSearchUpdateIndexProducer.TOPIC, chatId.toString(), "[\"CHAT,not-a-uuid\"]").get()
        // A real update sent after both bad records proves the topic is still being consumed.
        chats.updateUserGroupChatTitle(chatId, "Again $token", authContext(1))
        eventually { assertThat(doc(chatId)!!.getFieldValue("title")).isEqualTo("Again $token") }

        chats.deleteChat(chatId, authContext(1))
        // Deleting the chat also removes the documents of its messages, including the
        // attachment-only one.
        eventually { assertThat(listOf(doc(chatId), doc(messageId), doc(pdf))).containsOnlyNulls() }
    }

    @Test
    fun `reindexChatCore empties the core and refills it from the database`() {
        val chatId = groupChat("Reindex $token")
        val messageId = post(chatId, "kept $token")
        val stray = ChatMessageId.generate()
        // A message document added straight to Solr, with no row in the database behind it.
        solr.add(SolrInputDocument("id", stray.toString(), "type", "MESSAGE", "chat_id", chatId.toString()))
        eventually { assertThat(listOf(doc(chatId), doc(messageId), doc(stray))).doesNotContainNull() }

        solrIndexService.reindexChatCore()
        // The reindex may take longer, hence the larger argument. The stray document must be gone,
        // and the database-backed ones must be back.
        eventually(120) {
            assertThat(doc(stray) == null).isTrue()
            assertThat(listOf(doc(chatId), doc(messageId))).doesNotContainNull()
        }
    }

    @Test
    fun `searchMessages finds a word only in the searcher's chats, one or all, sorted, paged and highlighted`() {
        // The user group is a writer, so its members can find the group's messages.
        val group = groupChat("Group $token", UserGroupId(UUID.fromString(TEAM_ALPHA)) to PermissionType.WRITER)
        val first = post(group, "alpha $token first")
        val second = post(group, "beta $token second", profile = 2)
        val direct = ChatId.generate()
        // One-on-one chat between profiles 1 and 5; only its one message is searched inside it
        // below.
        chats.createChat(direct, CreateChatDto(ChatType.ONE_ON_ONE, participants = mapOf(ProfileId(1) to PermissionType.MANAGER, ProfileId(5) to PermissionType.MANAGER)), null, authContext(1))
        val private = post(direct, "gamma $token private")

        // Waits until all three messages are indexed for profile 1, searching with a German
        // locale.
        val all = eventually {
            search.searchMessages(token, null, ChatCoreSearchSortType.ACTIVITY, 0, 10, authContext(1, locale = Locale.GERMAN))
                .also { assertThat(it.totalElements).isEqualTo(3) }
        }
        // ACTIVITY sorting puts the newest first, the reverse of posting order.
        assertThat(all.content.map { it.id }).containsExactly(private, second, first)
        val hit = all.content.first { it.id == second }
        assertThat(hit.chatTitle).isEqualTo("Group $token")
        assertThat(hit.author.id).isEqualTo(ProfileId(2))
        // The matched word comes back wrapped in em tags inside the message field.
        assertThat(hit.highlightedFields["message"]).containsExactly("beta <em>$token</em> second")
        // The one-on-one hit is titled with the other participant's name, with a prefix for the
        // German locale.
        assertThat(all.content.first().chatTitle).isEqualTo("(gesperrt) Eva Engel")

        // by group only (3), not at all (4); one chat; query characters escaped; paging; relevance
        assertThat(search.searchMessages(token, null, ChatCoreSearchSortType.ACTIVITY, 0, 10, authContext(3)).content.map { it.id })
            .containsExactly(second, first)
        // Profile 4 is in neither chat, so it gets no hits.
        assertThat(search.searchMessages(token, null, ChatCoreSearchSortType.ACTIVITY, 0, 10, authContext(4)).totalElements).isZero()
        assertThat(search.searchMessages(token, direct, ChatCoreSearchSortType.ACTIVITY, 0, 10, authContext(1)).content.map { it.id })
            .containsExactly(private)
        // The minus is escaped, not read as exclusion. Both words must match, so only the message
        // containing "second" is found.
        assertThat(search.searchMessages("$token -second", null, ChatCoreSearchSortType.ACTIVITY, 0, 10, authContext(1)).content.map { it.id })
            .containsExactly(second)
        // Parentheses and colon are escaped, and the query still finds both messages in the group
        // chat.
        assertThat(search.searchMessages("($token:)", group, ChatCoreSearchSortType.ACTIVITY, 0, 10, authContext(1)).totalElements).isEqualTo(2)
        // Page 1 with size 2 holds only the third hit, and three hits give two pages.
        val page = search.searchMessages(token, null, ChatCoreSearchSortType.ACTIVITY, 1, 2, authContext(1))
        assertThat(page.content.map { it.id }).containsExactly(first)
        assertThat(page.totalPages).isEqualTo(2)
        // Under RELEVANCE both words must match, and only the first message has both.
        assertThat(search.searchMessages("$token alpha", null, ChatCoreSearchSortType.RELEVANCE, 0, 10, authContext(1)).content.map { it.id })
            .containsExactly(first)
    }
}
