/*
 * Runs full-text searches over chat messages against a Solr client and returns Spring Data pages
 * of results with their highlighted snippets attached. searchMessages turns the offset and sort
 * into a Pageable. sendSolrQuery then builds the query, sends it by POST and maps the response
 * into a page. The query escapes each space-separated term, asks for a fixed set of fields and
 * keeps only message documents. It also passes the searcher's roles as a request parameter to the
 * "justSearch" handler.
 */
package de.braretix.chat.business

import com.google.common.annotations.VisibleForTesting
import de.braretix.chat.authorization.AuthorizationService
import de.braretix.chat.model.ChatCoreSearchModelType
import de.braretix.chat.model.ChatCoreSearchResult
import de.braretix.chat.model.ChatCoreSearchSortType
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.Offset
import de.braretix.chat.model.ProfileId
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.client.solrj.SolrRequest
import org.apache.solr.client.solrj.response.QueryResponse
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.data.domain.Pageable
import org.springframework.stereotype.Service

@Service
class ChatCoreSearchService(
  @Qualifier("chatCoreFollowerSolrClient")
  private val chatCoreFollowerSolrClient: SolrClient,
  private val authorizationService: AuthorizationService
) {

  companion object {
    private val LOG = LoggerFactory.getLogger(ChatCoreSearchService::class.java)

    private const val REQUESTED_FIELDS =
      "id, chat_id, type, chat_type, modify_date, create_date, attachments, title, message, author_id"

    private fun QueryResponse.toSearchResultsPage(
      pageable: Pageable
    ): Page<ChatCoreSearchResult> {
      // A missing highlighting section becomes an empty map, so each result then gets an empty
      // highlight map rather than null.
      val highlighting = this.highlighting ?: emptyMap()
      val searchResults = getBeans(ChatCoreSearchResult::class.java)
      searchResults.forEach { searchResult ->
        val documentHighlights = highlighting[searchResult.id] ?: emptyMap()
        searchResult.highlightedFields = documentHighlights
      }

      // The total is numFound, which counts all matches and not just this page's rows, so the page
      // can report how many pages exist.
      return PageImpl(searchResults, pageable, results.numFound)
    }

    @VisibleForTesting
    fun escapeQueryChars(s: String): String {
      // prefixes query syntax characters and whitespace with a backslash
      val sb = StringBuilder()
      // Each character gets a backslash in front if it is query syntax or whitespace, for example
      // "foo-bar" becomes "foo\-bar" and "(x)" becomes "\(x\)".
      for (currentChar in s) {
        when (currentChar) {
          '\\', '+', '-', '!', '(', ')', ':', '^', '[', ']', '\"', '{', '}', '~', '?', '|', '&', ';',
          '/' -> sb.append('\\')
          else -> if (Character.isWhitespace(currentChar)) sb.append('\\')
        }
        sb.append(currentChar)
      }
      return sb.toString()
    }

    // escapes every space-separated term on its own
    private fun String.toEscapedQuery() =
      split(" ").joinToString(separator = " ", transform = ::escapeQueryChars)
  }

  fun searchMessages(
    query: String,
    chatId: ChatId? = null,
    searchBy: ProfileId,
    offset: Offset,
    sortBy: ChatCoreSearchSortType = ChatCoreSearchSortType.ACTIVITY
  ): Page<ChatCoreSearchResult> {
    val types = arrayOf(ChatCoreSearchModelType.MESSAGE)
    val pageable = ChatCoreSearchSortType.toPageable(offset, sortBy)
    // The chat filter is added only when chatId is given; otherwise no chat restriction is added.
    return sendSolrQuery(query, types, sortBy, searchBy, pageable) {
      it.apply {
        chatId?.let { chatIdValue ->
          addFilterQuery("chat_id:$chatIdValue")
        }
      }
    }
  }

  private fun sendSolrQuery(
    query: String,
    types: Array<ChatCoreSearchModelType>,
    sortBy: ChatCoreSearchSortType,
    searchBy: ProfileId,
    pageable: Pageable,
    configure: (SolrQuery) -> Unit = {}
  ): Page<ChatCoreSearchResult> {
    val queryResponse = buildSolrQuery(query, types, sortBy, searchBy, pageable, configure).send()
    return queryResponse.toSearchResultsPage(pageable)
  }

  private fun buildSolrQuery(
    query: String,
    types: Array<ChatCoreSearchModelType>,
    sortBy: ChatCoreSearchSortType,
    searchBy: ProfileId,
    pageable: Pageable,
    configure: (SolrQuery) -> Unit = {}
  ): SolrQuery {
    fun SolrQuery.addQueryIfNotBlank() {
      if (query.isNotBlank()) {
        setQuery(query.toEscapedQuery())
      }
    }

    fun SolrQuery.addJucoUserRolesParam() {
      val searchRoles = authorizationService.searchRolesBy(searchBy).joinToString(separator = " ")
      add("jucoRoles", searchRoles)
    }

    // configure runs after all defaults are set, so it can add to them or override them.
    return SolrQuery().apply {
      addQueryIfNotBlank()
      setHighlight(true)
      add("sort", sortBy.solrSortValue)
      set("start", pageable.offset.toString())
      set("rows", pageable.pageSize.toString())
      set("fl", REQUESTED_FIELDS)
      // Each type becomes "type:" plus its string form, and the types are joined with OR into one
      // filter.
      addFilterQuery(types.joinToString(separator = " OR ") { "type:$it" })
      addJucoUserRolesParam()
      setRequestHandler("justSearch")
    }.also(configure)
  }

  private fun SolrQuery.send(): QueryResponse {
    try {
      // With POST, the query parameters travel in the request body rather than the URL.
      return chatCoreFollowerSolrClient.query(this, SolrRequest.METHOD.POST)
    } catch (e: Exception) {
      // The query is logged and the same exception is rethrown, so callers still see the failure.
      LOG.error("Error occurred while executing query $this", e)
      throw e
    }
  }
}
