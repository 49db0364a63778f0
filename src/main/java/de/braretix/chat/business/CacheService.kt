package de.braretix.chat.business

import de.braretix.chat.cache.CachedResults
import org.springframework.stereotype.Service

@Service
class CacheService {
    /**
     * Each call creates a new, independent cache. The loader gets a set of keys and returns values
     * by key.
     */
    fun <K : Any, V : Any> createCache(name: String, loader: (Set<K>) -> Map<K, V>): CachedResults<K, V> =
        CachedResults(name, loader)
}
