package de.braretix.chat.model

import org.apache.solr.client.solrj.beans.Field
import java.util.Date

class ChatCoreSearchResult {
    @field:Field("id")
    lateinit var id: String

    lateinit var chatId: ChatId

    @field:Field("type")
    lateinit var type: String

    @field:Field("chat_type")
    var chatType: String? = null

    @field:Field("title")
    var title: String? = null

    @field:Field("message")
    var message: String? = null

    @field:Field("attachments")
    var attachments: List<String> = emptyList()

    var authorId: ProfileId? = null

    @field:Field("create_date")
    var createDate: Date? = null

    @field:Field("modify_date")
    var modifyDate: Date? = null

    var highlightedFields: Map<String, List<String>> = emptyMap()

    @Field("chat_id")
    fun setChatIdValue(value: String) {
        chatId = ChatId.fromCanonicalId(value)
    }

    @Field("author_id")
    fun setAuthorIdValue(value: String) {
        authorId = ProfileId.fromCanonicalId(value)
    }
}
