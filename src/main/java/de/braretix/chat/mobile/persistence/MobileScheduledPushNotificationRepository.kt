/*
 * Keeps scheduled push notifications in memory by id, plus a state per device token that limits
 * what each token may hold: nothing, exactly one chat-update push, or a non-empty set of
 * new-chat-message pushes. Public calls run under a reentrant read/write lock. Saves and deletes
 * look up the token's state and dispatch through the add and remove overloads by state and push
 * type. Those end in the private save, replace or delete helpers, which update both maps together.
 * Reads return snapshots, so callers may iterate after the lock is released.
 */
package de.braretix.chat.mobile.persistence

import de.braretix.chat.mobile.model.MobilePushNotification
import de.braretix.chat.mobile.model.MobileScheduledPushNotification
import java.time.Instant
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class MobileScheduledPushNotificationRepository {
    /**
     * Every id named by a token state is a key here, for a push of that token.
     */
    private val scheduledPushes = mutableMapOf<MobilePushNotification.Id, MobileScheduledPushNotification>()
    /**
     * Never holds NoPushes, because a token whose last push is removed loses its entry, so a
     * missing key means the token has nothing scheduled.
     */
    private val pushesForTokens = mutableMapOf<MobilePushNotification.Token, PushesForToken>()
    private val lock = ReentrantReadWriteLock()

    fun isEmpty(): Boolean =
        lock.read { scheduledPushes.isEmpty() }

    /**
     * The filter runs lazily over the copied list, and a push whose time equals now counts as due.
     */
    fun findDue(now: Instant): Sequence<MobileScheduledPushNotification> =
        lock.read { findAll().filter { it.scheduledTime <= now } }

    /**
     * Copying to a list under the read lock keeps later iteration independent of concurrent
     * writes.
     */
    fun findAll(): Sequence<MobileScheduledPushNotification> =
        lock.read { scheduledPushes.values.toList().asSequence() }

    fun save(scheduledPush: MobileScheduledPushNotification) {
        lock.write {
            // Depending on the token's state, the push is stored, overwritten, dropped together
            // with a message, or ignored.
            add(getPushesForToken(scheduledPush.token), scheduledPush)
        }
    }

    fun delete(id: MobilePushNotification.Id) {
        lock.write {
            // An unknown id does nothing; this return leaves through the inline write block, which
            // unlocks in its finally.
            val (scheduledPush, pushesForToken) = findScheduledPushAndPushesForToken(id) ?: return
            remove(pushesForToken, scheduledPush)
        }
    }

    fun saveAll(scheduledPushes: List<MobileScheduledPushNotification>) {
        if (scheduledPushes.isEmpty()) return
        lock.write {
            // The nested save takes the write lock again, which the reentrant lock allows, so
            // readers never see half a batch.
            scheduledPushes.forEach(::save)
        }
    }

    fun deleteAll(ids: List<MobilePushNotification.Id>) {
        if (ids.isEmpty()) return
        lock.write {
            ids.forEach { id ->
                delete(id)
            }
        }
    }

    /**
     * An absent token falls back to a fresh NoPushes.
     */
    private fun getPushesForToken(token: MobilePushNotification.Token): PushesForToken =
        pushesForTokens[token] ?: NoPushes(token)

    private fun findScheduledPushAndPushesForToken(id: MobilePushNotification.Id): Pair<MobileScheduledPushNotification, PushesForToken>? {
        val scheduledPush = scheduledPushes[id] ?: return null
        val pushesForToken = getPushesForToken(scheduledPush.token)
        return Pair(scheduledPush, pushesForToken)
    }

    /**
     * Drops the token's previous chat-update push before storing the new push under its own id.
     */
    private fun replace(id: MobilePushNotification.Id, newScheduledPush: MobileScheduledPushNotification, updatedPushesForToken: PushesForToken) {
        scheduledPushes.remove(id)
        scheduledPushes[newScheduledPush.id] = newScheduledPush
        pushesForTokens[updatedPushesForToken.token] = updatedPushesForToken
    }

    private fun save(scheduledPush: MobileScheduledPushNotification, updatedPushesForToken: PushesForToken) {
        scheduledPushes[scheduledPush.id] = scheduledPush
        pushesForTokens[updatedPushesForToken.token] = updatedPushesForToken
    }

    private fun delete(id: MobilePushNotification.Id, updatedPushesForToken: PushesForToken) {
        scheduledPushes.remove(id)

        // Keeps the token map free of NoPushes entries.
        if (updatedPushesForToken is NoPushes) {
            pushesForTokens.remove(updatedPushesForToken.token)
        } else {
            pushesForTokens[updatedPushesForToken.token] = updatedPushesForToken
        }
    }

    /** Which scheduled pushes a device token has: none, a single chat update, or only new-chat-message pushes. */
    private sealed interface PushesForToken {
        val token: MobilePushNotification.Token
    }

    private data class NoPushes(
        override val token: MobilePushNotification.Token,
    ) : PushesForToken

    private data class FirstChatUpdatePush(
        override val token: MobilePushNotification.Token,
        val id: MobilePushNotification.Id,
    ) : PushesForToken

    private data class AllNewChatMessagePushes(
        override val token: MobilePushNotification.Token,
        val ids: Set<MobilePushNotification.Id>,
    ) : PushesForToken {
        /**
         * True only for a set of exactly that id, e.g. {a} for a but not {a, b}.
         */
        fun containsOnly(id: MobilePushNotification.Id): Boolean = ids == setOf(id)
    }

    /**
     * The inner whens narrow the push to its concrete type, so the typed overload for each pair is
     * chosen.
     */
    private fun add(pushes: PushesForToken, scheduledPush: MobileScheduledPushNotification) = when (pushes) {
        is FirstChatUpdatePush -> when (scheduledPush) {
            is MobileScheduledPushNotification.ChatUpdate -> add(pushes, scheduledPush)
            is MobileScheduledPushNotification.NewChatMessage -> add(pushes, scheduledPush)
        }
        is AllNewChatMessagePushes -> when (scheduledPush) {
            is MobileScheduledPushNotification.ChatUpdate -> add(pushes, scheduledPush)
            is MobileScheduledPushNotification.NewChatMessage -> add(pushes, scheduledPush)
        }
        is NoPushes -> when (scheduledPush) {
            is MobileScheduledPushNotification.ChatUpdate -> add(pushes, scheduledPush)
            is MobileScheduledPushNotification.NewChatMessage -> add(pushes, scheduledPush)
        }
    }

    /**
     * A token without state has nothing to remove.
     */
    private fun remove(pushes: PushesForToken, scheduledPush: MobileScheduledPushNotification) = when (pushes) {
        is FirstChatUpdatePush -> remove(pushes, scheduledPush)
        is AllNewChatMessagePushes -> remove(pushes, scheduledPush)
        is NoPushes -> Unit
    }

    private fun add(pushes: FirstChatUpdatePush, scheduledPush: MobileScheduledPushNotification.ChatUpdate) {
        // A chat update with the same id overwrites the stored one; one with another id is
        // ignored, so a token keeps its first chat update.
        if (scheduledPush.id == pushes.id) {
            save(scheduledPush, pushes)
        }
    }

    private fun add(pushes: FirstChatUpdatePush, scheduledPush: MobileScheduledPushNotification.NewChatMessage) {
        // A new message supersedes the chat update, which is removed from the store.
        replace(pushes.id, scheduledPush, AllNewChatMessagePushes(pushes.token, setOf(scheduledPush.id)))
    }

    private fun add(pushes: AllNewChatMessagePushes, scheduledPush: MobileScheduledPushNotification.ChatUpdate) {
        // With messages {b}, a chat update b overwrites message b and becomes the token's only
        // push.
        if (pushes.containsOnly(scheduledPush.id)) {
            save(scheduledPush, FirstChatUpdatePush(pushes.token, scheduledPush.id))
        } else if (pushes.ids.contains(scheduledPush.id)) {
            // With messages {a, b}, a chat update a removes message a and leaves {b}; the chat
            // update itself is not stored. An id outside the set is ignored.
            delete(scheduledPush.id, pushes.copy(ids = pushes.ids - scheduledPush.id))
        }
    }

    private fun add(pushes: AllNewChatMessagePushes, scheduledPush: MobileScheduledPushNotification.NewChatMessage) {
        // Re-saving an id already in the set overwrites that push and leaves the set unchanged.
        save(scheduledPush, pushes.copy(ids = pushes.ids + scheduledPush.id))
    }

    private fun add(pushes: NoPushes, scheduledPush: MobileScheduledPushNotification.ChatUpdate) {
        save(scheduledPush, FirstChatUpdatePush(pushes.token, scheduledPush.id))
    }

    private fun add(pushes: NoPushes, scheduledPush: MobileScheduledPushNotification.NewChatMessage) {
        save(scheduledPush, AllNewChatMessagePushes(pushes.token, setOf(scheduledPush.id)))
    }

    private fun remove(pushes: FirstChatUpdatePush, scheduledPush: MobileScheduledPushNotification) {
        // A mismatched id leaves the stored chat update in place.
        if (pushes.id == scheduledPush.id) {
            delete(scheduledPush.id, NoPushes(pushes.token))
        }
    }

    private fun remove(pushes: AllNewChatMessagePushes, scheduledPush: MobileScheduledPushNotification) {
        // Removing the last message drops the token entry, so the set never becomes empty.
        if (pushes.containsOnly(scheduledPush.id)) {
            delete(scheduledPush.id, NoPushes(pushes.token))
        } else if (pushes.ids.contains(scheduledPush.id)) {
            delete(scheduledPush.id, pushes.copy(ids = pushes.ids - scheduledPush.id))
        }
    }
}
