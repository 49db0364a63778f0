package de.braretix.chat.util

import org.slf4j.LoggerFactory
import org.springframework.scheduling.TaskScheduler
import java.time.Duration
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean

private val LOG = LoggerFactory.getLogger("de.braretix.chat.util.SchedulingUtils")

// runs at a fixed rate, never concurrently, and skips the runs that were missed while a run took longer than the rate
fun scheduleAtFixedRateAndSkipMissed(taskScheduler: TaskScheduler, rate: Duration, task: () -> Any?): ScheduledFuture<*> {
  val running = AtomicBoolean(false)
  var lastStart: Long? = null
  return taskScheduler.scheduleAtFixedRate({
    // An overlapping tick finds the flag set and returns without running.
    if (running.compareAndSet(false, true)) {
      try {
        val now = System.nanoTime()
        // A tick less than half a rate after the last start is a backlog run queued behind a slow
        // run, so it is skipped.
        if (lastStart.let { it == null || now - it >= rate.toNanos() / 2 }) {
          lastStart = now
          task()
        }
      } catch (e: Exception) {
        LOG.error("Scheduled task failed", e)
      } finally {
        running.set(false)
      }
    }
  }, rate)
}
