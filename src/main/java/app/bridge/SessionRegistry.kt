package app.bridge

import app.bridge.SdkRuntime.ImConnectExistingResult
import app.bridge.SdkRuntime.ImRoomIntentState
import app.chat.ImClient
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

/**
 * SdkRuntime's state of one runtime generation: its IM manager, the shared account
 * connect, the account, room and recovery jobs, the room intent with its credential slot, and the
 * pending and recovering flags. Every call names a generation and a stale one is refused (null,
 * false or no effect), so work of an older install can never touch the newer one. Slots are
 * compare-and-set tickets: a slot remembers what it saw, and installing through it fails once
 * anything replaced that in between. Intents and managers are compared by identity.
 */
class SessionRegistry {

    class Reservation internal constructor(val generation: Long)

    class ManagerInstall(val installed: Boolean, val shouldConnect: Boolean, val pendingIntent: ImRoomIntentState?)

    class ManagerAcquire(val accepted: Boolean, val manager: ImClient?)

    class ConnectSlot internal constructor(val generation: Long, val existing: Deferred<ImConnectExistingResult>?)

    /** previous is the job this slot's install replaces; the caller cancels it after installing. */
    class JobSlot internal constructor(val generation: Long, val owner: Any, val previous: Job?)

    class IntentResult(val accepted: Boolean, val manager: ImClient?)

    class FenceResult(val accepted: Boolean, val manager: ImClient?, val cancelledJob: Job?)

    class CredentialSlot internal constructor(val generation: Long, val intent: ImRoomIntentState)

    class Teardown(
        val manager: ImClient?,
        val connect: Deferred<ImConnectExistingResult>?,
        val accountJob: Job?,
        val roomJob: Job?,
        val recoveryJob: Job?
    )

    private var generation = 0L
    private var reservation: Reservation? = null
    private var manager: ImClient? = null
    private var connect: Deferred<ImConnectExistingResult>? = null
    private var accountJob: Job? = null
    private var roomJob: Job? = null
    private var recoveryJob: Job? = null
    private var intent: ImRoomIntentState? = null
    private var intentComplete = false
    /** Highest join or fence version accepted; an intent or fence not above it is refused. */
    private var roomVersion = 0L
    /** A new generation still needs its account connect. */
    private var connectPending = true
    private var recovering = false

    /** Hands back everything of the old generation and starts an empty state for [newGeneration]. */
    @Synchronized
    fun reset(newGeneration: Long): Teardown {
        val teardown = Teardown(manager, connect, accountJob, roomJob, recoveryJob)
        generation = newGeneration
        reservation = null
        manager = null
        connect = null
        accountJob = null
        roomJob = null
        recoveryJob = null
        intent = null
        intentComplete = false
        connectPending = true
        recovering = false
        return teardown
    }

    @Synchronized
    fun activeManager(generation: Long): ImClient? = if (generation == this.generation) manager else null

    /** Null while a manager is active or another reservation is outstanding. */
    @Synchronized
    fun reserveManager(generation: Long): Reservation? {
        if (generation != this.generation || manager != null || reservation != null) return null
        return Reservation(generation).also { reservation = it }
    }

    /**
     * Only the outstanding reservation installs; shouldConnect tells whether the generation still
     * needs its account connect, and pendingIntent is the room intent stored before any manager.
     */
    @Synchronized
    fun installManager(reservation: Reservation, im: ImClient): ManagerInstall {
        if (reservation !== this.reservation || reservation.generation != generation || manager != null) {
            return ManagerInstall(false, false, null)
        }
        this.reservation = null
        manager = im
        return ManagerInstall(true, connectPending || recovering, intent?.takeIf { !intentComplete })
    }

    @Synchronized
    fun acquireManager(generation: Long): ManagerAcquire =
        if (generation != this.generation) ManagerAcquire(false, null) else ManagerAcquire(true, manager)

    /** existing is the account connect still in flight, to be joined instead of starting another. */
    @Synchronized
    fun connectSlot(generation: Long): ConnectSlot? {
        if (generation != this.generation) return null
        return ConnectSlot(generation, connect?.takeIf { it.isActive })
    }

    @Synchronized
    fun installConnect(slot: ConnectSlot, deferred: Deferred<ImConnectExistingResult>): Boolean {
        if (slot.generation != generation || connect?.isActive == true) return false
        connect = deferred
        return true
    }

    @Synchronized
    fun clearConnect(generation: Long, deferred: Deferred<ImConnectExistingResult>) {
        if (generation == this.generation && connect === deferred) connect = null
    }

    @Synchronized
    fun setConnectPending(generation: Long, pending: Boolean) {
        if (generation == this.generation) connectPending = pending
    }

    @Synchronized
    fun isConnectPending(generation: Long): Boolean = generation == this.generation && connectPending

    @Synchronized
    fun setRecovering(generation: Long, value: Boolean) {
        if (generation == this.generation) recovering = value
    }

    @Synchronized
    fun accountJobSlot(generation: Long, im: ImClient): JobSlot? =
        if (generation == this.generation && manager === im) JobSlot(generation, im, accountJob) else null

    @Synchronized
    fun installAccountJob(slot: JobSlot, job: Job): Boolean {
        if (slot.generation != generation || manager !== slot.owner || accountJob !== slot.previous) return false
        accountJob = job
        return true
    }

    @Synchronized
    fun takeAccountJob(generation: Long): Job? = ifCurrent(generation) { accountJob.also { accountJob = null } }

    @Synchronized
    fun recoveryJobSlot(generation: Long, im: ImClient): JobSlot? =
        if (generation == this.generation && manager === im) JobSlot(generation, im, recoveryJob) else null

    @Synchronized
    fun installRecoveryJob(slot: JobSlot, job: Job): Boolean {
        if (slot.generation != generation || manager !== slot.owner || recoveryJob !== slot.previous) return false
        recoveryJob = job
        return true
    }

    @Synchronized
    fun takeRecoveryJob(generation: Long): Job? = ifCurrent(generation) { recoveryJob.also { recoveryJob = null } }

    @Synchronized
    fun roomIntent(generation: Long): ImRoomIntentState? = if (generation == this.generation) intent else null

    /** Refused unless joinVersion is above every version accepted before (the room fence). */
    @Synchronized
    fun beginRoomIntent(generation: Long, joinVersion: Long, state: ImRoomIntentState): IntentResult {
        if (generation != this.generation || joinVersion <= roomVersion) return IntentResult(false, null)
        roomVersion = joinVersion
        intent = state
        intentComplete = false
        return IntentResult(true, manager)
    }

    /** Drops the intent and hands back its room job; a fence not above the last version is refused. */
    @Synchronized
    fun fenceRoomIntent(generation: Long, fenceVersion: Long): FenceResult {
        if (generation != this.generation || fenceVersion <= roomVersion) return FenceResult(false, null, null)
        roomVersion = fenceVersion
        intent = null
        intentComplete = false
        return FenceResult(true, manager, roomJob.also { roomJob = null })
    }

    @Synchronized
    fun replaceRoomIntent(generation: Long, expected: ImRoomIntentState, replacement: ImRoomIntentState): Boolean {
        if (generation != this.generation || intent !== expected) return false
        intent = replacement
        intentComplete = false
        return true
    }

    /** The intent stays current, but its request is done: no room job or credential slot for it. */
    @Synchronized
    fun completeRoomIntent(generation: Long, state: ImRoomIntentState) {
        if (generation == this.generation && intent === state) intentComplete = true
    }

    @Synchronized
    fun roomJobSlot(generation: Long, state: ImRoomIntentState): JobSlot? =
        if (isOpenIntent(generation, state)) JobSlot(generation, state, roomJob) else null

    @Synchronized
    fun installRoomJob(slot: JobSlot, job: Job): Boolean {
        if (!isOpenIntent(slot.generation, slot.owner) || roomJob !== slot.previous) return false
        roomJob = job
        return true
    }

    @Synchronized
    fun takeRoomJob(generation: Long): Job? = ifCurrent(generation) { roomJob.also { roomJob = null } }

    @Synchronized
    fun roomCredentialSlot(generation: Long, state: ImRoomIntentState): CredentialSlot? =
        if (isOpenIntent(generation, state)) CredentialSlot(generation, state) else null

    /**
     * Runs [update] under the registry's lock while the slot's intent is still the open one, so
     * credentials are never written for a replaced intent; null when the slot is stale.
     */
    @Synchronized
    fun updateCredential(slot: CredentialSlot, update: () -> Boolean): Boolean? =
        if (isOpenIntent(slot.generation, slot.intent)) update() else null

    private fun isOpenIntent(generation: Long, state: Any): Boolean =
        generation == this.generation && intent === state && !intentComplete

    private inline fun <T> ifCurrent(generation: Long, take: () -> T?): T? =
        if (generation == this.generation) take() else null
}
