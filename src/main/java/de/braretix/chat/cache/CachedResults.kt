/*
 * Caches loader results per key, including misses, until those keys are invalidated.
 */
package de.braretix.chat.cache

import java.util.concurrent.ConcurrentHashMap

class CachedResults<K : Any, V : Any>(val name: String, private val loader: (Set<K>) -> Map<K, V>) {
    private class Entry<V>(val value: V?)

    private val entries = ConcurrentHashMap<K, Entry<V>>()

    /**
     * A key the loader omits is stored as an Entry holding null, because the map itself cannot
     * hold null values.
     */
    fun get(key: K): V? = entries.computeIfAbsent(key) { Entry(loader(setOf(it))[it]) }.value

    fun invalidateKeys(keys: Collection<K>) {
        keys.forEach(entries::remove)
    }
}
