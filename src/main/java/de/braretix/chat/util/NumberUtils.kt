/*
 * Number helpers for clamping and backoff delays.
 */
package de.braretix.chat.util

import java.time.Duration
import kotlin.math.pow

/**
 * Example: 3_000_000_000 becomes 2_147_483_647.
 */
fun Long.toCoercedInt(): Int = coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()

/**
 * Example: retry 3, factor 2.0 and initial 100 ms give 800 ms.
 */
fun nextExponentialBackoff(retryCount: Int, factor: Double, initialMillis: Long): Duration =
  Duration.ofMillis((initialMillis * factor.pow(retryCount)).toLong())
