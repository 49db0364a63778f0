// Stands in for the platform's search service (port 8092): keeps the documents handed to it by the chat service's
// SolrIndexQueue and by the people stand-in, and answers SearchServiceInternalConnector.search.
package de.braretix.stubs.http

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.readValue
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class SearchService(port: Int, private val data: StubData) {
    private val documents = ConcurrentHashMap<String, JsonNode>()
    private val server = httpServer(port)

    init {
        server.createContext("/internal/search") { exchange ->
            exchange.handle(NAME) {
                when (requestMethod to requestURI.path.trimEnd('/')) {
                    "POST" to "/internal/search/documents" -> {
                        val docs: List<JsonNode> = json.readValue(bodyBytes())
                        docs.forEach { documents[it.path("id").asText()] = it }
                        log(NAME, "stored ${docs.map { it.path("id").asText() }}")
                        respond(204, "text/plain", "")
                    }
                    "POST" to "/internal/search/documents/delete" -> {
                        val ids: List<String> = json.readValue(bodyBytes())
                        ids.forEach { documents.remove(it) }
                        log(NAME, "deleted $ids")
                        respond(204, "text/plain", "")
                    }
                    "POST" to "/internal/search" -> respondJson(search(json.readValue(bodyBytes())))
                    else -> notFound()
                }
            }
        }
    }

    fun start() = server.start().also { log(NAME, "listening on ${server.address.port}") }

    data class SearchParam(
        val tenantId: String,
        val searchBy: String,
        val types: Set<String>,
        val query: String = "",
        val searchSubSet: Set<String> = emptySet(),
        val attributes: Map<String, List<String>> = emptyMap(),
        val offset: Int = 0,
        val limit: Int = 20,
        val sortBy: String = "RELEVANCE",
        val sortDirection: String = "DESC",
    )

    private fun search(param: SearchParam): Map<String, Any> {
        val words = param.query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // like the platform's search service, the searcher's user groups count among its roles
        val searcherRoles = param.searchSubSet + param.searchBy +
            data.userGroups.filter { group -> group.members.any { "PROFILE,$it" == param.searchBy } }.map { it.canonicalId }
        val matches = documents.values.filter { doc ->
            doc.path("searchType").asText() in param.types &&
                doc.path("tenantId").asText() == param.tenantId &&
                words.all { it in doc.path("title").asText().lowercase() } &&
                doc.strings("onlyVisibleForRoles").let { it.isEmpty() || it.any(searcherRoles::contains) } &&
                param.attributes.none { (field, values) ->
                    doc.path("categoricSearchFields").strings(field).any(values::contains)
                }
        }
        val sortKey: (JsonNode) -> Comparable<*> = when (param.sortBy) {
            "TITLE" -> { doc -> doc.path("title").asText().lowercase() }
            "CREATED_AT" -> { doc -> doc.instant("createdAt") }
            "MODIFIED_AT" -> { doc -> doc.instant("updatedAt") }
            else -> { doc -> relevance(doc, words) }
        }
        val ascending = compareBy(sortKey).thenBy { it.path("title").asText().lowercase() }
        val sorted = matches.sortedWith(if (param.sortDirection == "ASC") ascending else ascending.reversed())
        val page = sorted.drop(param.offset).take(param.limit)
        log(NAME, "search $param -> ${matches.size} hits")
        return mapOf(
            "results" to page.map { doc ->
                mapOf(
                    "id" to doc.path("id").asText(),
                    "type" to doc.path("searchType").asText(),
                    "title" to doc.path("title").asText(),
                    "tenantId" to doc.path("tenantId").asText(),
                    "createDate" to doc.instant("createdAt").toString(),
                    "modifyDate" to doc.instant("updatedAt").toString(),
                    "categoricSearchFields" to doc.path("categoricSearchFields"),
                )
            },
            "totalCount" to matches.size,
        )
    }

    // query words that start a word of the title count more than words found inside one
    private fun relevance(doc: JsonNode, words: List<String>): Int {
        val titleWords = doc.path("title").asText().lowercase().split(Regex("\\W+"))
        return words.sumOf { word -> if (titleWords.any { it.startsWith(word) }) 2L else 1L }.toInt()
    }

    private fun JsonNode.strings(field: String): List<String> = path(field).map { it.asText() }

    private fun JsonNode.instant(field: String): Instant =
        Instant.parse(path(field).asText())

    companion object {
        const val NAME = "search"
    }
}
