// Stands in for the maker's search library (de.braretix.search.shared): the base of an app's loader of search documents.
package de.braretix.search.shared

import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import java.util.stream.Stream
import org.slf4j.LoggerFactory

abstract class DefaultSolrIndexDataLoader(
    private val justApp: JustApp,
    private val justVersion: String,
    private val solrIndexQueue: SolrIndexQueue,
) {
    abstract fun loadFullData(
        ids: List<SearchableId>,
        context: LoaderContext,
    ): Map<SearchableId, JustSocialFullUpdateSolrDocument?>

    abstract fun getAllSearchableIdForType(type: SearchType, tenantId: TenantId?): Stream<SearchableId>

    open fun handlerTypes(): Set<SearchType> = justApp.searchTypes

    open fun handleReindexForTypes(types: Set<SearchType>, tenantId: TenantId?) {
        LOG.info("Reindexing {} of {} {} (tenant {})", types, justApp, justVersion, tenantId ?: "all")
        types.forEach { type ->
            getAllSearchableIdForType(type, tenantId).use { ids ->
                ids.iterator().asSequence().chunked(BATCH_SIZE).forEach { solrIndexQueue.queueFullIndex(it, type) }
            }
        }
    }

    companion object {
        private const val BATCH_SIZE = 500
        private val LOG = LoggerFactory.getLogger(DefaultSolrIndexDataLoader::class.java)
    }
}
