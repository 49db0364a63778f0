// Stands in for the maker's search library (de.braretix.search.shared): the queue that has the app's loaders build
// documents and hands them to the search service (upserts and deletes), and reindexes the loaders' types at start.
package de.braretix.search.shared

import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import java.util.concurrent.Executors
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.context.ApplicationListener

class SolrIndexQueue(searchUrl: String) : ApplicationContextAware, ApplicationListener<ApplicationReadyEvent> {
    private val http = SearchServiceHttp(searchUrl)
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "solr-index-queue").apply { isDaemon = true } }
    private lateinit var applicationContext: ApplicationContext
    private val loaders by lazy {
        applicationContext.getBeansOfType(DefaultSolrIndexDataLoader::class.java).values.toList()
    }

    override fun setApplicationContext(applicationContext: ApplicationContext) {
        this.applicationContext = applicationContext
    }

    override fun onApplicationEvent(event: ApplicationReadyEvent) {
        if (event.applicationContext != applicationContext) return
        worker.execute {
            runLogged("reindex") { loaders.forEach { it.handleReindexForTypes(it.handlerTypes(), null) } }
        }
    }

    fun queueFullIndex(ids: List<SearchableId>, type: SearchType) {
        if (ids.isEmpty()) return
        worker.execute { runLogged("index $type $ids") { index(ids.distinct(), type) } }
    }

    private fun index(ids: List<SearchableId>, type: SearchType) {
        val loader = loaders.firstOrNull { type in it.handlerTypes() } ?: error("No loader registered for $type")
        val documents = loader.loadFullData(ids, LoaderContext()).values.filterNotNull()
        val deletedIds = ids - documents.map { it.id }.toSet()
        if (documents.isNotEmpty()) http.post("/internal/search/documents", documents)
        if (deletedIds.isNotEmpty()) http.post("/internal/search/documents/delete", deletedIds)
    }

    private fun runLogged(what: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            LOG.error("Search index queue failed to {}", what, e)
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(SolrIndexQueue::class.java)
    }
}
