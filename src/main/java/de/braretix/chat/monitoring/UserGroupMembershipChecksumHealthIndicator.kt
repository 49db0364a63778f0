/*
 * Reports whether the user group membership checksum computed here matches the one the people
 * service returns, and checks this only on the primary cluster position. Each health call either
 * replays a cached result without any lookups or fetches both checksums and compares them. A
 * mismatch becomes DOWN only after the local checksum has stayed unchanged for more than five
 * minutes. Until then the previous status is kept. The mutable fields carry the last result, the
 * cache deadline and the mismatch timing from one call to the next.
 */
package de.braretix.chat.monitoring

import de.braretix.chat.business.InternalPeopleService
import de.braretix.chat.business.UserGroupService
import de.braretix.chat.model.ClusterPosition
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.temporal.TemporalAmount
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.actuate.health.AbstractHealthIndicator
import org.springframework.boot.actuate.health.Health
import org.springframework.boot.actuate.health.Status
import org.springframework.stereotype.Component

@Component
class UserGroupMembershipChecksumHealthIndicator(
    private val internalPeopleService: InternalPeopleService,
    private val userGroupService: UserGroupService,
    private val clock: Clock,
    @Value("\${service.cluster-position}") private val clusterPosition: ClusterPosition
) : AbstractHealthIndicator("User Group Membership Checksum Synchronized Health Check failed") {

    private var lastChecksum: String? = null
    /**
     * Holds the moment the current mismatching local checksum was first seen, and is cleared to
     * null once the checksums match again.
     */
    private var lastChecksumDate: Instant? = null
    /**
     * Results set with shouldCache are replayed until this instant; starting at EPOCH makes the
     * first call compute.
     */
    private var cacheCheckUntil: Instant = Instant.EPOCH
    private var lastStatus: Status = Status.UNKNOWN
    private var lastDetailKey: String = "Not yet run"
    private var lastDetailValue: String = "User Group Membership Checksum Synchronized Health Check has not been run yet"


    override fun doHealthCheck(builder: Health.Builder) {
        if (clusterPosition != ClusterPosition.PRIMARY) {
            setStatus(builder, Status.UP, "Skipped", "Skip User Group Membership Checksum Synchronized Health Check since not running on primary.", shouldCache = true)
            return
        }
        // Replays the last status and detail, so the checksum services are not called while the
        // cache is valid.
        if (clock.instant().isBefore(cacheCheckUntil)) {
            setStatus(builder, lastStatus, detailKey = lastDetailKey, detailValue = lastDetailValue)
            return
        }
        val ownChecksum = userGroupService.getUserGroupMembershipChecksum()
        val peopleChecksum = internalPeopleService.getUserGroupMembershipChecksum()
        // An empty checksum from people counts as a failed fetch and is reported UP without
        // caching, so the next call retries.
        if (peopleChecksum.isEmpty()) {
            setStatus(builder, Status.UP, "Skipped", "Failed to retrieve checksum from people. Maybe people service is down. Please check people health indicator.")
            return
        }
        if (peopleChecksum == ownChecksum) {
            setStatus(builder, Status.UP, "Synchronized", "Checksum $ownChecksum matches the checksum in people", shouldCache = true)
            lastChecksumDate = null
        } else {
            val duration = Duration.ofMinutes(5)
            if (isChecksumUnchangedSince(ownChecksum, duration)) {
                setStatus(builder, Status.DOWN, "Not Synchronized", "Checksum $ownChecksum does not match the checksum in people $peopleChecksum and has not been synchronized since 5 minutes")
            } else {
                // Within the grace window the previous status is kept, whether that is UP, DOWN or
                // UNKNOWN on a first run.
                setStatus(builder, lastStatus, "Synchronization in progress", "Checksum $ownChecksum does not match the checksum in people $peopleChecksum but synchronization still in progress")
            }
        }
        // Stored after the comparison, so that isChecksumUnchangedSince compares the next call
        // against this call's value.
        lastChecksum = ownChecksum
    }

    private fun isChecksumUnchangedSince(checksum: String, duration: TemporalAmount): Boolean {
        val now = clock.instant()
        // Returns true only for a repeat of the same checksum whose first sighting is more than
        // the duration ago: first seen at minute 0, a call at minute 6 finds minute 1 after minute
        // 0 and returns true.
        val isUnchangedSinceDuration = lastChecksumDate != null && lastChecksum != null && checksum == lastChecksum && now.minus(duration).isAfter(
            lastChecksumDate
        )
        // Starts the timer on a new or changed checksum and leaves it running for a repeat.
        if (checksum != lastChecksum || lastChecksumDate == null) lastChecksumDate = now
        return isUnchangedSinceDuration
    }

    /**
     * Writes the detail and status to the builder and remembers them for replay; only the
     * skipped-on-secondary and synchronized results set the one-hour cache.
     */
    private fun setStatus(builder: Health.Builder, status: Status, detailKey: String, detailValue: String, shouldCache: Boolean = false) {
        builder.withDetail(detailKey, detailValue)
        lastDetailKey = detailKey
        lastDetailValue = detailValue
        builder.status(status)
        lastStatus = status
        if (shouldCache) {
            cacheCheckUntil = clock.instant().plus(Duration.ofHours(1))
        }
    }
}
