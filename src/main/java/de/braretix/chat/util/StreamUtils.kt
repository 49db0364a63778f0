/*
 * Stream helpers; chunked closes the source stream when the chunked stream is closed, and its last
 * chunk may be shorter.
 */
package de.braretix.chat.util

import java.util.stream.Stream
import kotlin.streams.asSequence
import kotlin.streams.asStream

fun <T> Stream<T>.chunked(size: Int): Stream<List<T>> = asSequence().chunked(size).asStream().onClose(::close)

fun <T> Collection<T>.toStream(): Stream<T> = stream()
