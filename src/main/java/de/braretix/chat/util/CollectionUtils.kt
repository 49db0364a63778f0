/*
 * Collection helpers that collect into insertion-ordered LinkedHashSets, dropping duplicates, plus
 * a capacity calculation.
 */
package de.braretix.chat.util

inline fun <T, R> Iterable<T>.mapToSet(transform: (T) -> R): Set<R> = mapTo(LinkedHashSet(), transform)

inline fun <T, R : Any> Iterable<T>.mapNotNullToSet(transform: (T) -> R?): Set<R> = mapNotNullTo(LinkedHashSet(), transform)

fun <K, V> Map<K, Iterable<V>>.flattenValues(): List<V> = values.flatten()

fun <K, V> Map<K, Iterable<V>>.flattenValuesToSet(): Set<V> = values.flatMapTo(LinkedHashSet()) { it }

fun <T> union(vararg elements: Iterable<T>): Set<T> = elements.flatMapTo(LinkedHashSet()) { it }

fun <T> concat(vararg elements: Iterable<T>): Set<T> = elements.flatMapTo(LinkedHashSet()) { it }

/**
 * Example: size 2 gives 3; size 6 gives 6 / 0.75 + 1 = 9, leaving the size at or below three
 * quarters of the result.
 */
fun Collection<*>.getDefaultSize(): Int = if (size < 3) size + 1 else (size / 0.75f + 1.0f).toInt()
