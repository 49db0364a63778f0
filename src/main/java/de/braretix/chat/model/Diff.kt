package de.braretix.chat.model

class Diff<T>(
    val from: Collection<T>,
    val to: Collection<T>,
    keySelector: (T) -> Any?,
    isModified: (old: T, new: T) -> Boolean,
) {
    private val fromByKey = from.associateBy(keySelector)
    private val toByKey = to.associateBy(keySelector)

    val added: List<T> = toByKey.filterKeys { it !in fromByKey }.values.toList()
    val removed: List<T> = fromByKey.filterKeys { it !in toByKey }.values.toList()
    val modified: List<T> = toByKey.filter { (key, new) -> fromByKey[key]?.let { isModified(it, new) } ?: false }.values.toList()

    val hasChanges: Boolean get() = added.isNotEmpty() || removed.isNotEmpty() || modified.isNotEmpty()
}
