/*
 * Holds the process-wide live SDK runtime: install builds the HTTP routing, account, package, RTC,
 * gift, metrics and system components and starts or reuses an IM client, and resetRuntime tears
 * them down again. Every install bumps runtimeGeneration, and each callback, coroutine and ticket
 * captures that number, so work from an older generation turns into a no-op instead of touching
 * new state. IM account connects and room credential connects are serialized by one mutex and
 * retried with jittered backoff in lazily started jobs. Those jobs are handed to sessionRegistry
 * through slots, so only the installed job runs and its predecessor is cancelled. Events fan out
 * to the one-on-one call screen and to the single bridge emitter currently bound.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.view.ViewGroup
import app.account.AccountSession
import app.account.TokenStore
import app.call.CallEvents
import app.chat.ImClient
import app.config.EngineDefaults
import app.debug.DebugLogSink
import app.domain.DomainRouter
import app.gift.GiftManager
import app.log.Logger
import app.metrics.Metrics
import app.network.LifecycleTicket
import app.network.NetworkGate
import app.network.NetworkHolder
import app.packages.AuthRequest
import app.packages.PackageRouter
import app.platform.SystemBridge
import app.rtc.FeedPagerEngine
import com.zb.live.sdk.CustomerServiceActivity
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveContainerCallback
import com.zb.live.sdk.LiveTheme
import com.zb.live.sdk.onevone.OnevoneCallActivity
import java.lang.ref.WeakReference
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import live.session.FeedCoordinator
import org.json.JSONObject

/**
 * Singleton state, so install must run before any lateinit component is read; reading one earlier
 * throws UninitializedPropertyAccessException.
 */
object SdkRuntime {

    /**
     * The generation is a counter taken from bindingCounter, so two bindings never share one, and
     * forwardBridgeEvent compares bindings by identity to drop events from a replaced emitter.
     */
    data class BridgeBinding(
        val generation: Long,
        val emitter: (String, Map<String, Any?>) -> Unit
    )

    /**
     * exists is null when the account could not be determined (stale generation or failed fetch),
     * which callers treat as retry; false means no IM account; started is true only when a connect
     * was actually issued.
     */
    data class ImConnectExistingResult(
        val exists: Boolean?,
        val started: Boolean,
        val state: ImClient.ImStateSnapshot
    ) {
        /**
         * Readiness depends only on the snapshot's account state equalling the literal
         * "connected", not on exists or started.
         */
        val ready: Boolean get() = state.accountState == "connected"
    }

    /**
     * request is null between openRoomIntent and requestImRoom; once set it is compared by
     * identity in currentRoomIntent, so a copy made with copy() counts as a different request.
     */
    data class ImRoomIntentState(
        val ticket: ImRoomIntentTicket,
        val request: RoomCredentialRequest?
    )

    /**
     * Data-class equality compares all five fields, so a ticket matches the stored intent only if
     * generation, both versions, credential version and room id are all equal.
     */
    data class ImRoomIntentTicket(
        val runtimeGeneration: Long,
        val fenceVersion: Long,
        val joinVersion: Long,
        val credentialVersion: Long,
        val businessRoomId: String
    )

    /**
     * Snapshot of the per-install objects; scope is the sdkScope of that install, so cancelling
     * sdkJob in resetRuntime also cancels account, room and recovery jobs launched on it.
     */
    data class ImRuntimeSession(
        val generation: Long,
        val scope: CoroutineScope,
        val auth: AccountSession,
        val tokenStore: TokenStore
    )

    /**
     * Carries the credentials for one room join together with its ticket; im stays null until a
     * manager is known, and isStillCurrent is the caller's own staleness check, consulted before
     * and during every attempt.
     */
    data class RoomCredentialRequest(
        val ticket: ImRoomIntentTicket,
        val appKey: String,
        val userId: String,
        val token: String,
        val expireAt: Int,
        val desiredRoomId: String,
        val isStillCurrent: () -> Boolean,
        val session: ImRuntimeSession,
        val im: ImClient?
    )

    /**
     * Set by install and cleared first thing in resetRuntime; connectImExisting, startRecovery and
     * requestImRoom return early while it is null.
     */
    @Volatile
    private var currentSession: ImRuntimeSession? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * IM client fields used only by the retained reconnect path; when imRetained is true,
     * installImManager refuses registry installs.
     */
    @Volatile private var imClient: ImClient? = null
    @Volatile private var imRetained = false
    @Volatile private var imPaused = false
    /**
     * The backoff attempt count for scheduleRetainedReconnect; grows by one after each retained
     * re-login.
     */
    private var retainedReconnectAttempt = 0
    private var imReconnectJob: Job? = null
    private var imErrorCode: Int? = null

    /**
     * Recreated on every install and bound to the config's app id and host uid.
     */
    lateinit var tokenStore: TokenStore
        private set
    lateinit var domainRouter: DomainRouter
        private set
    lateinit var auth: AccountSession
        private set
    lateinit var packages: PackageRouter
        private set
    lateinit var rtc: FeedPagerEngine
        private set
    lateinit var gift: GiftManager
        private set
    lateinit var system: SystemBridge
        private set
    lateinit var metrics: Metrics
        private set

    @Volatile private var appContext: Context? = null
    @Volatile private var liveConfig: LiveConfig? = null
    @Volatile private var liveTheme: LiveTheme? = null
    private var activityRef: WeakReference<Activity>? = null
    private var ownerRef: WeakReference<Any>? = null
    @Volatile private var bridgeBinding: BridgeBinding? = null
    /**
     * Public hooks set by the host; releaseOwner and detachContainer clear most of them, but
     * feedVisibleListener, gestureLockListener, feedRefreshCallback and containerCallback are left
     * alone by both.
     */
    @Volatile var liveContainer: FeedCoordinator? = null
    @Volatile var feedVisibleListener: ((Any?) -> Unit)? = null
    @Volatile var gestureLockListener: ((Any?) -> Unit)? = null
    @Volatile var hostTabSwitchListener: ((Any?) -> Unit)? = null
    @Volatile var panelOpenListener: ((Any?) -> Unit)? = null
    @Volatile var feedRefreshCallback: (() -> Unit)? = null
    @Volatile var prepareSecondaryHandler: ((Any?, Any?) -> Unit)? = null
    @Volatile var screenCapturePageListener: ((Any?, Any?) -> Unit)? = null
    @Volatile var roomEntryHandler: ((Any?, Any?, Any?) -> Unit)? = null
    @Volatile var pageRenderedListener: ((Any?, Any?) -> Unit)? = null
    @Volatile var tokenListener: ((Any?) -> Unit)? = null
    @Volatile var containerCallback: LiveContainerCallback? = null
    @Volatile private var finishHandler: (() -> Unit)? = null
    @Volatile private var verificationCheck: (() -> Boolean)? = null

    /**
     * Source of BridgeBinding generations; it is never reset, so binding numbers keep increasing
     * across installs.
     */
    private val bindingCounter = AtomicLong(0L)
    /**
     * mainScope's job is never cancelled by resetRuntime, unlike sdkJob, so work launched on
     * mainScope outlives reinstalls.
     */
    private val mainJob = SupervisorJob()
    val mainScope: CoroutineScope = newRuntimeScope(mainJob)
    /**
     * The sync lambda reads auth when it runs, not when the gate is built, so it always syncs
     * through the newest AccountSession and needs install to have completed; the last lambda
     * reports whether a generation is still the current one.
     */
    val lifecycleGate = LifecycleGate(
        mainScope,
        { runtimeGeneration.get() },
        { generation: Long, ticket: LifecycleTicket ->
            val session = auth
            withContext(Dispatchers.IO) {
                session.syncLifecycle(ticket, generation)
            }
        },
        { generation: Long -> generation == runtimeGeneration.get() }
    )
    /**
     * Replaced on every install after resetRuntime cancels the old job, so coroutines from a
     * previous generation cannot keep running on the new scope.
     */
    private var sdkJob: Job = SupervisorJob()
    private var sdkScope: CoroutineScope = newRuntimeScope(sdkJob)
    /**
     * Shared by connectAccount and connectRoom, so account credentials and room credentials are
     * never saved or used for a connect at the same time.
     */
    private val connectMutex = Mutex()
    /**
     * Supplies fence and join versions for openRoomIntent (nextJoin) and closeRoomIntent
     * (nextFence).
     */
    private val roomVersions = RoomVersionClock()
    /**
     * Supplies credentialVersion values; every ticket, account attempt and credential change takes
     * a fresh, strictly larger number.
     */
    private val ticketCounter = AtomicLong(0L)
    /**
     * Incremented only in resetRuntime; a captured value equal to get() marks the caller as
     * belonging to the live install.
     */
    private val runtimeGeneration = AtomicLong(0L)
    private val sessionRegistry = SessionRegistry()
    @Volatile private var imEnabled = true
    /**
     * Starts open and is replaced in install from the connectivity state seen at that moment.
     */
    private var networkReady = NetworkGate(true)
    private var activeNetwork = NetworkHolder(null)
    private val syncLock = Any()

    /**
     * Throws until install has stored the application context.
     */
    val context: Context
        get() = appContext ?: throw IllegalStateException("LiveSDK is not initialized")

    val config: LiveConfig
        get() = liveConfig ?: throw IllegalStateException("LiveSDK is not initialized")

    fun requireRtc(): FeedPagerEngine = rtc

    fun requireSystem(): SystemBridge = system

    /**
     * Only the getter throws before install; the setter can replace the theme at any time.
     */
    var theme: LiveTheme
        get() = liveTheme ?: throw IllegalStateException("LiveSDK is not initialized")
        set(value) {
            liveTheme = value
        }

    /**
     * False once the owner has been released or garbage-collected, since ownerRef is weak.
     */
    fun isOwnerAttached(): Boolean = ownerRef?.get() != null

    fun connectResult(exists: Boolean?, started: Boolean, im: ImClient): ImConnectExistingResult =
        ImConnectExistingResult(exists, started, im.stateSnapshot)

    // Exponential backoff capped at 8s, with +/-20% jitter.
    private fun retryDelay(attempt: Int): Long {
        // Shifts 1000 ms left by the attempt, clamped to 3 shifts: attempt 0 gives 1000, 1 gives
        // 2000, 2 gives 4000, and 3 or more give 8000.
        val capped = (1000L shl attempt.coerceAtMost(3)).coerceAtMost(8000L)
        val random = ThreadLocalRandom.current()
        // The upper bound is exclusive, hence the +1: for a capped value of 8000 the delay falls
        // in 6400..9600 ms, and for attempt 0 in 800..1200 ms.
        return random.nextLong(4 * capped / 5, capped * 6 / 5 + 1L)
    }

    /**
     * Closing the lifecycle gate, resetting and taking a new generation must happen before any
     * component is built, so callbacks capture the new generation; the gate is reopened only after
     * every component exists.
     */
    fun install(context: Context, liveConfig: LiveConfig, liveTheme: LiveTheme) {
        val gate = lifecycleGate
        gate.setOpen(false)
        // Any IM manager handed back by the teardown is kept to be reinstalled below instead of
        // being recreated.
        val retained = resetRuntime()
        sdkJob = SupervisorJob()
        sdkScope = newRuntimeScope(sdkJob)
        // Read after resetRuntime has incremented it; every closure below compares against this
        // value.
        val generation = runtimeGeneration.get()
        appContext = context.applicationContext
        this.liveConfig = liveConfig
        this.liveTheme = liveTheme
        Logger.setDebuggable(liveConfig.debuggable)
        ImClient.debuggable = liveConfig.debuggable
        tokenStore = TokenStore(context.applicationContext)
        tokenStore.bind(liveConfig.appId, liveConfig.hostUid)
        val store = tokenStore
        // When there is no ConnectivityManager, validated stays true; with a manager, it is false
        // when there is no active network or the capability check fails on that network.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val network = manager?.activeNetwork
        val validated = !(manager != null &&
            (network == null || !hasValidatedInternet(manager.getNetworkCapabilities(network))))
        networkReady = NetworkGate(validated)
        activeNetwork = NetworkHolder(network)
        domainRouter = DomainRouter(
            context.applicationContext,
            liveConfig.apiBaseUrl,
            ::emitEvent,
            { awaitNetworkValidation() },
            { if (generation == runtimeGeneration.get()) manager?.activeNetwork else null },
            sdkScope,
            DomainConfigProvider.defaults(liveConfig.debuggable),
            liveConfig.fixedResourceBaseUrl,
            liveConfig.debuggable
        )
        val router = domainRouter
        // The account-ready and credentials-changed callbacks carry this install's generation and
        // are ignored after a reinstall.
        auth = AccountSession(
            liveConfig,
            tokenStore,
            router::resolveApiUrl,
            router::reportApiSuccess,
            { router.refreshRoutes() },
            router::reportApiFailure,
            { onAccountReady(generation, liveConfig, store) },
            { onCredentialsChanged(generation, store) },
            router::failoverOnApiError,
            router::resourceBaseUrl,
            router::clearConnections
        )
        // Must be set before the IM start below, because installImManager reads currentSession to
        // begin the account connect.
        currentSession = ImRuntimeSession(generation, sdkScope, auth, tokenStore)
        packages = PackageRouter(context.applicationContext, router::resolveApiUrl, router::resourceBaseUrl)
        val engine = FeedPagerEngine(context.applicationContext, EngineDefaults.PROFILE)
        engine.setReuseEnabled(liveConfig.feedPagerEngineReuse)
        if (liveConfig.debuggable) {
            engine.setLogSink(DebugLogSink::log)
        }
        engine.setDebuggable(liveConfig.debuggable)
        rtc = engine
        gift = GiftManager(context.applicationContext)
        metrics = Metrics(context.applicationContext, liveConfig)
        // Prefers the attached host Activity, read each time the lambda runs, and falls back to
        // the install context.
        system = SystemBridge(context.applicationContext) { activityRef?.get() ?: context }
        // Registered before the gate opens; if registration fails, networkReady is bypassed so
        // waits do not block.
        registerNetworkCallback(context.applicationContext)
        gate.setOpen(true)
        refreshDomainRouter(router)

        // Three cases: a manager handed back by the teardown with no standalone client is
        // reinstalled without releasing it; with neither, a new client is created; with a
        // standalone client, it stays in retained mode and reconnects on its own.
        val retainedLegacy = imClient
        if (retained != null && retainedLegacy == null) {
            installImManager(generation, retained, false)
            Logger.info("SdkRuntime", "IM manager retained for runtime generation=$generation")
        } else if (retainedLegacy == null) {
            startImForContext(generation, context.applicationContext)
        } else {
            imClient = retainedLegacy
            imRetained = true
            // Resets the retained backoff so the first delayed reconnect starts from the shortest
            // delay.
            retainedReconnectAttempt = 0
            imErrorCode = null
            emitPlaceholderStateIfNeeded()
            scheduleRetainedReconnect(generation, true)
        }

        val packageRouter = packages
        // The generation check keeps a preload queued just before a reinstall from running against
        // the new runtime.
        sdkScope.launch(Dispatchers.IO) {
            if (generation == runtimeGeneration.get()) {
                packageRouter.preload()
            }
        }
    }

    /**
     * A state is recoverable when the snapshot says so and the account is not already connected.
     */
    private fun isRecoverable(state: ImClient.ImStateSnapshot): Boolean =
        state.recoverable && state.accountState != "connected"

    /**
     * A ticket is current only if its generation is live and the registry still stores an intent
     * whose ticket is equal to it; any later open or close replaces that intent.
     */
    fun isCurrentTicket(ticket: ImRoomIntentTicket): Boolean {
        if (ticket.runtimeGeneration == runtimeGeneration.get()) {
            val state = sessionRegistry.roomIntent(ticket.runtimeGeneration)
            if (state?.ticket == ticket) {
                return true
            }
        }
        return false
    }

    /**
     * All five conditions must hold; because currentRoomIntent checks the request by identity, a
     * request superseded by a copy with a bound IM client fails here and its retry loop stops.
     */
    private fun isRequestCurrent(request: RoomCredentialRequest): Boolean =
        request.ticket.runtimeGeneration == runtimeGeneration.get() &&
            request.session.generation == request.ticket.runtimeGeneration &&
            currentRoomIntent(request) != null &&
            imEnabled &&
            request.isStillCurrent()

    fun notifyWalletChanged() {
        dispatchEvent("wallet_changed", emptyMap())
    }

    /**
     * Invalidating networkReady makes the next awaitNetworkValidation wait again, and the
     * connection pools are cleared so no requests go out on sockets tied to the old network.
     */
    private fun onDefaultNetworkChanged(reason: String) {
        networkReady.invalidate()
        domainRouter.clearConnections()
        auth.onNetworkChanged()
        packages.clearConnections()
        Logger.info("SdkRuntime", "default network changed ($reason); stale HTTP connections cleared")
    }

    /**
     * Identifies the metrics user by the stored IM user id, or by the host uid when that is blank.
     */
    private fun onAccountReady(generation: Long, config: LiveConfig, store: TokenStore) {
        if (generation == runtimeGeneration.get()) {
            val userId = store.userId
            metrics.identify(if (userId.isBlank()) config.hostUid else userId, config.appId)
            if (config.debuggable) {
                metrics.track(
                    "_sdk_smoke_test",
                    mapOf("mode" to "builtin", "fileUpload" to true, "apiBase" to domainRouter.apiBaseUrl)
                )
            }
        }
    }

    /**
     * On new credentials the room intent is fenced and room and recovery jobs are cancelled before
     * reconnecting, so no join continues with old credentials; the fresh credentialVersion lets
     * the client tell this connect from earlier ones.
     */
    private fun onCredentialsChanged(generation: Long, store: TokenStore) {
        if (generation == runtimeGeneration.get()) {
            // Passing "" when no room is joined still advances the fence.
            closeRoomIntent(rtc.currentRoomId ?: "")
            val registry = sessionRegistry
            registry.takeRoomJob(generation)?.cancel()
            registry.takeRecoveryJob(generation)?.cancel()
            registry.setRecovering(generation, false)
            liveContainer?.stop(false)
            rtc.leaveRoom()
            gift.clear()
            val credentialVersion = ticketCounter.incrementAndGet()
            val im = registry.activeManager(generation)
            if (im != null) {
                connectIm(generation, store, im, credentialVersion)
            }
        }
    }

    /**
     * Uses the attached Activity only while it is neither finishing nor destroyed, else the
     * application context, and throws if install never ran.
     */
    fun openCustomerService(url: String) {
        val context = activityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
            ?: appContext
            ?: throw IllegalStateException("SDK is not installed")
        context.startActivity(CustomerServiceActivity.createIntent(context, url))
    }

    suspend fun openOnevoneCall(params: JSONObject) {
        val context = activityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
            ?: appContext
            ?: throw IllegalStateException("SDK is not installed")
        OnevoneCallActivity.open(context, params)
    }

    /**
     * Returns false if a different live Activity holds the slot; the same Activity or a collected
     * reference is replaced, and the gift container is attached only when supplied.
     */
    fun attachContainer(activity: Activity, rtcContainer: ViewGroup, giftContainer: ViewGroup?): Boolean {
        val attached = activityRef?.get()
        if (attached != null && attached !== activity) {
            Logger.warn("SdkRuntime", "attachContainer rejected: another host Activity is attached")
            return false
        }
        activityRef = WeakReference(activity)
        rtc.attachContainer(rtcContainer)
        if (giftContainer != null) {
            gift.attach(giftContainer)
        }
        return true
    }

    /**
     * Installs im as the generation's active manager, wires state and bridge sinks, starts the
     * account connect and re-binds any room request that was waiting for a manager; on any refusal
     * im is released only when releaseIfUnused is true, so a manager handed back by resetRuntime
     * is never released here.
     */
    fun installImManager(generation: Long, im: ImClient, releaseIfUnused: Boolean) {
        if (generation == runtimeGeneration.get() && !imRetained) {
            val registry = sessionRegistry
            if (registry.activeManager(generation) == null) {
                // A null reservation means the registry will not accept a manager now, so
                // installation stops before any listener is attached.
                val reservation = registry.reserveManager(generation)
                if (reservation == null) {
                    if (releaseIfUnused) {
                        im.release()
                    }
                    return
                }
                // The listener re-checks generation and manager identity each time, so a replaced
                // or stale client can neither emit im_state nor start recovery.
                im.setStateListener { state ->
                    if (generation == runtimeGeneration.get() && sessionRegistry.activeManager(generation) === im) {
                        dispatchEvent("im_state", imStateMap(state))
                        if (isRecoverable(state)) {
                            startRecovery()
                        }
                    }
                }
                // Sinks and the enabled flag are set before installManager, so the client is fully
                // configured when it becomes visible as active.
                bindBridgeEmitter(generation, im, bridgeBinding)
                im.setEnabled(imEnabled)
                val install = registry.installManager(reservation, im)
                if (!install.installed) {
                    if (releaseIfUnused) {
                        im.release()
                    }
                    return
                }
                // Emitted only after a successful install, with the client's real snapshot in
                // place of the placeholder.
                dispatchEvent("im_state", imStateMap(im.stateSnapshot))
                // shouldConnect comes from the registry; when set, the first account attempt runs
                // without delay.
                if (install.shouldConnect) {
                    val session = currentSession?.takeIf { it.generation == generation }
                    if (session != null) {
                        startAccountConnect(generation, session, im, true)
                    }
                }
                // A room request stored while no manager existed is bound to this client by
                // copying it, and it replaces the stored intent only if that intent has not
                // changed in the meantime.
                val pending = install.pendingIntent?.takeIf { it.ticket.runtimeGeneration == generation } ?: return
                val request = pending.request ?: return
                val bound = request.copy(im = im)
                if (registry.replaceRoomIntent(generation, pending, pending.copy(request = bound))) {
                    im.setDesiredRoom(bound.desiredRoomId, pending.ticket.joinVersion)
                    startRoomConnect(bound, true)
                }
                return
            }
        }
        if (releaseIfUnused) {
            im.release()
        }
    }

    /**
     * Blocks the calling thread on networkReady; on timeout it only logs and the caller continues.
     */
    private fun awaitNetworkValidation() {
        if (!networkReady.await()) {
            Logger.warn("SdkRuntime", "network validation wait timed out; proceeding best-effort")
        }
    }

    private fun startImForContext(generation: Long, context: Context) {
        installImManager(generation, ImClient(context.applicationContext), true)
    }

    /**
     * All four sinks share one forwarding path; passing null clears them, so a detached bridge
     * stops receiving IM traffic.
     */
    fun bindBridgeEmitter(generation: Long, im: ImClient, binding: BridgeBinding?) {
        im.setMessageSink(
            if (binding != null) { event, data -> forwardBridgeEvent(binding, generation, im, event, data) } else null
        )
        im.setRoomSink(
            if (binding != null) { event, data -> forwardBridgeEvent(binding, generation, im, event, data) } else null
        )
        im.setSignalSink(
            if (binding != null) { event, data -> forwardBridgeEvent(binding, generation, im, event, data) } else null
        )
        im.setCallSink(
            if (binding != null) { event, data -> forwardBridgeEvent(binding, generation, im, event, data) } else null
        )
    }

    /**
     * Runs under connectMutex; the generation is checked again after the suspending fetch because
     * a reinstall can happen while it waits.
     */
    private suspend fun connectAccount(
        session: ImRuntimeSession,
        im: ImClient,
        credentialVersion: Long
    ): ImConnectExistingResult = connectMutex.withLock {
        val generation = session.generation
        if (generation != runtimeGeneration.get()) {
            return@withLock connectResult(null, false, im)
        }
        val account = session.auth.fetchImAccount()
        when {
            account == null -> connectResult(null, false, im)
            generation != runtimeGeneration.get() -> connectResult(null, false, im)
            account.exists -> {
                // A connect is issued only when the save succeeds and the generation is still
                // live; otherwise exists is true but started false, which connectImExisting
                // records as still pending.
                if (session.tokenStore.save(account.appKey, account.userId, account.token, account.expireAt) &&
                    generation == runtimeGeneration.get()
                ) {
                    connectIm(generation, session.tokenStore, im, credentialVersion)
                    connectResult(true, true, im)
                } else {
                    connectResult(true, false, im)
                }
            }
            else -> {
                Logger.info("SdkRuntime", "IM connect skipped \u2014 account does not exist")
                connectResult(false, false, im)
            }
        }
    }

    /**
     * The first caller owns the runtime until released or collected; a repeat call by the same
     * object returns true and any other returns false.
     */
    fun claimOwner(owner: Any): Boolean {
        val current = ownerRef?.get()
        if (current == null) {
            ownerRef = WeakReference(owner)
            return true
        }
        return current === owner
    }

    // Shares one in-flight account connect per runtime generation.
    private suspend fun awaitAccountConnect(
        session: ImRuntimeSession,
        im: ImClient,
        credentialVersion: Long
    ): ImConnectExistingResult {
        val generation = session.generation
        var connect: Deferred<ImConnectExistingResult>
        // Loops because another caller can install a connect between reading the slot and
        // installing this one; a null slot means the registry refuses and yields an undetermined
        // result.
        while (true) {
            val slot = sessionRegistry.connectSlot(generation) ?: return connectResult(null, false, im)
            val existing = slot.existing
            if (existing != null) {
                connect = existing
                break
            }
            // Created lazily so the coroutine does nothing until the registry accepts it; a losing
            // candidate is cancelled unstarted and the loop joins the winner.
            val created = session.scope.async(Dispatchers.IO, CoroutineStart.LAZY) {
                connectAccount(session, im, credentialVersion)
            }
            if (sessionRegistry.installConnect(slot, created)) {
                created.start()
                connect = created
                break
            }
            created.cancel()
        }
        try {
            return connect.await()
        } finally {
            // Cleared only when complete, so a caller cancelled while waiting leaves the in-flight
            // connect shared for others.
            if (connect.isCompleted) {
                sessionRegistry.clearConnect(generation, connect)
            }
        }
    }

    /**
     * Takes new fence and join versions and a credential version, and stores an intent without a
     * request; when the registry accepts, the active manager gets the fence so older joins are
     * fenced off.
     */
    fun openRoomIntent(businessRoomId: String): ImRoomIntentTicket {
        val generation = runtimeGeneration.get()
        val versions = roomVersions.nextJoin()
        val ticket = ImRoomIntentTicket(
            generation,
            versions.fenceVersion,
            versions.joinVersion,
            ticketCounter.incrementAndGet(),
            businessRoomId
        )
        val state = ImRoomIntentState(ticket, null)
        val result = sessionRegistry.beginRoomIntent(generation, ticket.joinVersion, state)
        if (result.accepted) {
            result.manager?.applyRoomFence(ticket.fenceVersion)
        }
        return ticket
    }

    suspend fun authorizePackage(request: AuthRequest) = auth.authorize(request)

    /**
     * Uses the new fence for both versions, and the registry may hand back a room job to cancel,
     * so a pending join is stopped even when no manager is active.
     */
    fun closeRoomIntent(businessRoomId: String): ImRoomIntentTicket {
        val generation = runtimeGeneration.get()
        val fence = roomVersions.nextFence()
        val ticket = ImRoomIntentTicket(generation, fence, fence, ticketCounter.incrementAndGet(), businessRoomId)
        val result = sessionRegistry.fenceRoomIntent(generation, ticket.fenceVersion)
        result.cancelledJob?.cancel()
        if (result.accepted) {
            result.manager?.applyRoomFence(ticket.fenceVersion)
        }
        return ticket
    }

    /**
     * Connections are cleared first so the refreshed routes are not served over old sockets.
     */
    fun refreshDomains() {
        domainRouter.clearConnections()
        refreshDomainRouter(domainRouter)
    }

    /**
     * Fences the room intent before leaving RTC so a running room connect cannot rejoin; a finish
     * handler, when set, replaces finishing the Activity.
     */
    fun exitRoom() {
        closeRoomIntent(rtc.currentRoomId ?: "")
        rtc.leaveRoom()
        gift.clear()
        val handler = finishHandler
        if (handler != null) {
            handler()
            return
        }
        activityRef?.get()?.finish()
    }

    /**
     * The callbacks capture the generation at registration and ignore events once a reinstall has
     * happened.
     */
    fun registerNetworkCallback(context: Context) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (manager != null) {
            val generation = runtimeGeneration.get()
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    if (generation != runtimeGeneration.get()) return
                    // Only onAvailable records the new network; onLost still invalidates the gate
                    // and clears connections.
                    activeNetwork.update(network)
                    onDefaultNetworkChanged("available")
                }

                override fun onLost(network: Network) {
                    if (generation != runtimeGeneration.get()) return
                    onDefaultNetworkChanged("lost")
                }

                // Follows every onAvailable, the one at registration included, and opens the gate
                // once the default network has validated internet.
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    if (generation != runtimeGeneration.get()) return
                    if (hasValidatedInternet(capabilities)) networkReady.validate()
                }
            }
            val result = runCatching {
                manager.registerDefaultNetworkCallback(callback)
                networkCallback = callback
            }
            val error = result.exceptionOrNull()
            if (error != null) {
                // Without a network callback nothing would invalidate the gate again, so it is
                // bypassed instead.
                networkReady.bypass()
                Logger.warn("SdkRuntime", "network recovery listener unavailable: ${error.message}")
            }
        }
    }

    /**
     * When the client is already logged in as the stored user, only the token is refreshed; a
     * different user id triggers a full login.
     */
    private fun refreshImLogin(generation: Long, store: TokenStore, im: ImClient) {
        if (generation != runtimeGeneration.get()) {
            return
        }
        if (im.userId == store.userId) {
            im.updateToken(store.token)
            return
        }
        im.login(store.appKey, store.userId, store.token)
    }

    /**
     * Ignored unless called by the current owner; clears the owner and the handlers it registered
     * but leaves the bridge binding in place.
     */
    fun releaseOwner(owner: Any) {
        if (ownerRef?.get() !== owner) {
            return
        }
        ownerRef = null
        finishHandler = null
        verificationCheck = null
        prepareSecondaryHandler = null
        hostTabSwitchListener = null
        panelOpenListener = null
        screenCapturePageListener = null
        pageRenderedListener = null
        tokenListener = null
    }

    /**
     * Drops the connect once the generation has moved on, so results of stale jobs never reach the
     * client.
     */
    fun connectIm(generation: Long, store: TokenStore, im: ImClient, credentialVersion: Long) {
        if (generation != runtimeGeneration.get()) {
            return
        }
        im.connect(store.appKey, store.userId, store.token, credentialVersion)
    }

    /**
     * Stands in while no active manager exists: the account state and error kind are the literal
     * "replacement_pending", recoverable is true, and the room state is "waiting_for_account" only
     * when a room intent is stored.
     */
    fun placeholderState(): ImClient.ImStateSnapshot {
        val registry = sessionRegistry
        val roomState = if (registry.roomIntent(runtimeGeneration.get()) == null) "none" else "waiting_for_account"
        val desiredRoomId = registry.roomIntent(runtimeGeneration.get())?.request?.desiredRoomId
        return ImClient.ImStateSnapshot(
            "replacement_pending",
            roomState,
            null,
            desiredRoomId,
            null,
            imErrorCode,
            "replacement_pending",
            true
        )
    }

    /**
     * Matches the stored ticket by equality and the request by identity, so only the exact object
     * saved by requestImRoom or installImManager counts.
     */
    fun currentRoomIntent(request: RoomCredentialRequest): ImRoomIntentState? {
        val state = sessionRegistry.roomIntent(request.ticket.runtimeGeneration)
        if (state != null && state.ticket == request.ticket && state.request === request) {
            return state
        }
        return null
    }

    /**
     * Falls back to the placeholder when no manager is active for the live generation.
     */
    fun emitImState() {
        val im = sessionRegistry.activeManager(runtimeGeneration.get())
        val state = im?.stateSnapshot ?: placeholderState()
        dispatchEvent("im_state", imStateMap(state))
    }

    /**
     * Ignored unless the Activity is the attached one; releases the container, views and gifts,
     * clears the bridge binding and handlers, then tells the active IM manager the host is gone.
     */
    fun detachContainer(activity: Activity) {
        if (activityRef?.get() === activity) {
            liveContainer?.release()
            liveContainer = null
            rtc.detachContainer()
            gift.detach()
            gift.clear()
            activityRef = null
            bridgeBinding = null
            finishHandler = null
            verificationCheck = null
            prepareSecondaryHandler = null
            hostTabSwitchListener = null
            panelOpenListener = null
            screenCapturePageListener = null
            pageRenderedListener = null
            tokenListener = null
            sessionRegistry.activeManager(runtimeGeneration.get())?.onHostDetached()
        }
    }

    /**
     * Returns false when no check is registered.
     */
    fun isVerificationPassed(): Boolean = verificationCheck?.invoke() ?: false

    private fun forwardBridgeEvent(
        binding: BridgeBinding,
        generation: Long,
        im: ImClient,
        event: String,
        data: Map<String, Any?>
    ) {
        // Events pass only while this binding, generation and manager are all still current; the
        // call screen sees every event, but the bridge emitter gets only those CallEvents does not
        // mark internal.
        if (bridgeBinding === binding && generation == runtimeGeneration.get() &&
            sessionRegistry.activeManager(generation) === im
        ) {
            OnevoneCallActivity.onSdkEvent(event, data)
            if (!CallEvents.isInternal(data)) {
                binding.emitter(event, data)
            }
        }
    }

    fun emitEvent(event: String, data: Map<String, Any?>) {
        dispatchEvent(event, data)
    }

    /**
     * Runs under connectMutex, so it cannot interleave with connectAccount; returns true only
     * after a connect is issued and the intent completed, and false tells startRoomConnect to
     * retry.
     */
    private suspend fun connectRoom(request: RoomCredentialRequest): Boolean = connectMutex.withLock {
        val state = currentRoomIntent(request) ?: return@withLock false
        val generation = request.ticket.runtimeGeneration
        val slot = sessionRegistry.roomCredentialSlot(generation, state)
        if (slot == null || !isRequestCurrent(request)) {
            return@withLock false
        }
        // With a supplied token it is saved through the slot; without one, the stored credentials
        // count only if they belong to the requested user and the stored token is not blank.
        var credentialsReady = if (!request.token.isBlank()) {
            // Comparing with true treats a null result from the slot as not ready.
            sessionRegistry.updateCredential(slot) {
                request.session.tokenStore.save(request.appKey, request.userId, request.token, request.expireAt)
            } == true
        } else {
            sessionRegistry.updateCredential(slot) {
                request.session.tokenStore.userId == request.userId &&
                    request.session.tokenStore.token.isNotBlank()
            } == true
        }
        // Falls back to fetching the IM account, then re-checks currency because the fetch
        // suspends and the intent may have been replaced.
        if (!credentialsReady) {
            val account = request.session.auth.fetchImAccount()
            if (!isRequestCurrent(request)) {
                return@withLock false
            }
            credentialsReady = account != null && account.exists &&
                sessionRegistry.updateCredential(slot) {
                    request.session.tokenStore.save(account.appKey, account.userId, account.token, account.expireAt)
                } == true
        }
        val stillCurrent = sessionRegistry.updateCredential(slot) { request.isStillCurrent() } == true
        if (credentialsReady && stillCurrent) {
            if (!isRequestCurrent(request)) {
                Logger.info("SdkRuntime", "IM room connect skipped \u2014 stale desiredRoom=${request.desiredRoomId}")
            } else {
                val im = request.im
                // The identity check on state makes sure no open, close or rebind replaced the
                // intent between the checks above and the connect.
                if (im != null && currentRoomIntent(request) === state) {
                    connectIm(generation, request.session.tokenStore, im, request.ticket.credentialVersion)
                    sessionRegistry.completeRoomIntent(generation, state)
                    return@withLock true
                }
            }
        } else {
            Logger.warn("SdkRuntime", "IM room credentials unavailable; recovery remains active")
        }
        false
    }

    /**
     * Emits the placeholder when a standalone client is retained or when no manager is active, and
     * stays silent otherwise.
     */
    private fun emitPlaceholderStateIfNeeded() {
        if (!imRetained && sessionRegistry.activeManager(runtimeGeneration.get()) != null) {
            return
        }
        dispatchEvent("im_state", imStateMap(placeholderState()))
    }

    /**
     * Does nothing while IM is disabled or the generation is stale; the loop keeps retrying until
     * the result says whether the account exists, with a fresh credential version on every
     * attempt.
     */
    private fun startAccountConnect(generation: Long, session: ImRuntimeSession, im: ImClient, immediate: Boolean) {
        if (imEnabled && generation == runtimeGeneration.get()) {
            val registry = sessionRegistry
            // A null slot means the registry will not take a job for this manager, so nothing is
            // launched.
            val slot = registry.accountJobSlot(generation, im) ?: return
            val job = session.scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
                var attempt = 0
                if (!immediate) {
                    // A non-immediate start first waits one backoff step, e.g. 800..1200 ms at
                    // attempt 0.
                    delay(retryDelay(attempt++))
                }
                while (isActive && generation == runtimeGeneration.get()) {
                    val result = awaitAccountConnect(session, im, ticketCounter.incrementAndGet())
                    if (result.exists != null) {
                        break
                    }
                    delay(retryDelay(attempt++))
                }
            }
            // The new job is installed before the previous one is cancelled and started only
            // after, so at most one account job runs for the generation.
            if (!registry.installAccountJob(slot, job)) {
                job.cancel()
                return
            }
            slot.previous?.cancel()
            job.start()
        }
    }

    /**
     * The call screen always sees the event; the bridge emitter only when one is bound, without
     * any generation check.
     */
    fun dispatchEvent(event: String, data: Map<String, Any?>) {
        OnevoneCallActivity.onSdkEvent(event, data)
        val binding = bridgeBinding
        if (binding != null) {
            binding.emitter(event, data)
        }
    }

    /**
     * Replaces any earlier reconnect job; a non-immediate call waits by retainedReconnectAttempt,
     * e.g. at 1 for 1600..2400 ms, then waits for network validation before re-logging in.
     */
    private fun scheduleRetainedReconnect(generation: Long, immediate: Boolean) {
        val im = imClient
        if (im != null && imRetained && generation == runtimeGeneration.get() && !imPaused) {
            imReconnectJob?.cancel()
            imReconnectJob = sdkScope.launch(Dispatchers.IO) {
                if (!immediate) {
                    delay(retryDelay(retainedReconnectAttempt))
                }
                awaitNetworkValidation()
                // Re-checked after waiting, since a reinstall or pause can happen during the
                // delay.
                if (generation != runtimeGeneration.get() || imPaused) {
                    return@launch
                }
                retainedReconnectAttempt += 1
                refreshImLogin(generation, tokenStore, im)
            }
        }
    }

    /**
     * Returns placeholder results when there is no session, when the registry refuses or when no
     * manager is active; otherwise it shares the account connect and records whether a connect is
     * still pending.
     */
    suspend fun connectImExisting(): ImConnectExistingResult {
        val session = currentSession ?: return ImConnectExistingResult(null, false, placeholderState())
        val generation = session.generation
        val credentialVersion = ticketCounter.incrementAndGet()
        val acquired = sessionRegistry.acquireManager(generation)
        if (!acquired.accepted) {
            return ImConnectExistingResult(null, false, placeholderState())
        }
        val im = acquired.manager
        if (im == null) {
            emitPlaceholderStateIfNeeded()
            return ImConnectExistingResult(null, false, placeholderState())
        }
        val result = awaitAccountConnect(session, im, credentialVersion)
        if (generation != runtimeGeneration.get()) {
            return result
        }
        // An undetermined result starts a delayed background retry, no account clears pending, and
        // an existing account stays pending only if no connect was started.
        when (result.exists) {
            null -> {
                sessionRegistry.setConnectPending(generation, true)
                startAccountConnect(generation, session, im, false)
            }
            false -> sessionRegistry.setConnectPending(generation, false)
            true -> sessionRegistry.setConnectPending(generation, !result.started)
        }
        return result
    }

    /**
     * Same slot pattern as startAccountConnect; the loop ends once connectRoom succeeds or the
     * request stops being current.
     */
    private fun startRoomConnect(request: RoomCredentialRequest, immediate: Boolean) {
        if (isRequestCurrent(request)) {
            val state = currentRoomIntent(request) ?: return
            val registry = sessionRegistry
            val slot = registry.roomJobSlot(request.ticket.runtimeGeneration, state) ?: return
            val job = request.session.scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
                var attempt = 0
                if (!immediate) {
                    delay(retryDelay(attempt++))
                }
                while (isActive && isRequestCurrent(request)) {
                    if (connectRoom(request)) {
                        break
                    }
                    delay(retryDelay(attempt++))
                }
            }
            if (!registry.installRoomJob(slot, job)) {
                job.cancel()
                return
            }
            slot.previous?.cancel()
            job.start()
        }
    }

    fun setVerificationCheck(check: (() -> Boolean)?) {
        verificationCheck = check
    }

    /**
     * Any previous binding is replaced at once, so forwardBridgeEvent drops its events; the guard
     * on auth allows this call before install.
     */
    fun setBridgeEmitter(emitter: ((String, Map<String, Any?>) -> Unit)?) {
        if (::auth.isInitialized) {
            auth.resetBridgeState()
        }
        val binding = if (emitter != null) BridgeBinding(bindingCounter.incrementAndGet(), emitter) else null
        bridgeBinding = binding
        val generation = runtimeGeneration.get()
        val im = sessionRegistry.activeManager(generation)
        if (im != null) {
            bindBridgeEmitter(generation, im, binding)
        }
        // The current state goes straight to the new emitter, not through dispatchEvent, so the
        // call screen does not get a duplicate.
        if (binding != null) {
            val state = im?.stateSnapshot ?: placeholderState()
            binding.emitter("im_state", imStateMap(state))
        }
    }

    fun setFinishHandler(handler: (() -> Unit)?) {
        finishHandler = handler
    }

    /**
     * Disabling cancels the account and room jobs; enabling resumes a stored room request and a
     * pending account connect immediately, wakes the client and restarts the retained reconnect.
     */
    fun setImEnabled(enabled: Boolean) {
        imEnabled = enabled
        val generation = runtimeGeneration.get()
        val registry = sessionRegistry
        val im = registry.activeManager(generation)
        im?.setEnabled(enabled)
        if (!enabled) {
            registry.takeAccountJob(generation)?.cancel()
            registry.takeRoomJob(generation)?.cancel()
        } else {
            val request = registry.roomIntent(generation)?.request
            if (request != null) {
                startRoomConnect(request, true)
            }
            if (registry.isConnectPending(generation) && im != null) {
                val session = currentSession ?: return
                startAccountConnect(generation, session, im, true)
            }
            im?.wakeUp()
            if (imRetained) {
                scheduleRetainedReconnect(runtimeGeneration.get(), true)
            }
        }
    }

    /**
     * Attaches credentials to the ticket's stored intent and tries one immediate room connect,
     * falling back to a background retry; returns true only if that first attempt issued a
     * connect.
     */
    suspend fun requestImRoom(
        ticket: ImRoomIntentTicket,
        appKey: String,
        userId: String,
        token: String,
        expireAt: Int,
        desiredRoomId: String,
        isStillCurrent: () -> Boolean
    ): Boolean {
        // The caller's staleness check runs first, before any registry change.
        if (!isStillCurrent()) {
            Logger.info("SdkRuntime", "IM room intent skipped \u2014 stale desiredRoom=$desiredRoomId")
            return false
        }
        val session = currentSession ?: return false
        val generation = ticket.runtimeGeneration
        if (generation != runtimeGeneration.get() || session.generation != generation) {
            return false
        }
        var request = RoomCredentialRequest(
            ticket, appKey, userId, token, expireAt, desiredRoomId, isStillCurrent, session, null
        )
        val registry = sessionRegistry
        // Only the intent opened with an equal ticket can be given a request, so credentials for a
        // superseded join are refused.
        val current = registry.roomIntent(generation)?.takeIf { it.ticket == ticket } ?: return false
        val pending = ImRoomIntentState(ticket, request)
        // Stored in two steps: first without a client, so a manager installed later finds it, then
        // bound to the active client if there is one.
        if (!registry.replaceRoomIntent(generation, current, pending)) {
            return false
        }
        val im = registry.activeManager(generation)
        if (im != null) {
            request = request.copy(im = im)
        }
        val bound = ImRoomIntentState(ticket, request)
        if (im != null && !registry.replaceRoomIntent(generation, pending, bound)) {
            return false
        }
        // A reinstall during the steps above completes the intent and gives up.
        if (generation != runtimeGeneration.get()) {
            registry.completeRoomIntent(generation, bound)
            return false
        }
        // Without a manager the request stays stored; installImManager later binds it and starts
        // the connect.
        if (im == null) {
            emitPlaceholderStateIfNeeded()
            return false
        }
        // The desired room is set with the ticket's join version before connecting, so the client
        // can tell it apart from earlier joins.
        im.setDesiredRoom(desiredRoomId, ticket.joinVersion)
        val connected = connectRoom(request)
        if (!connected) {
            startRoomConnect(request, false)
        }
        return connected
    }

    /**
     * Called from the state listener on every recoverable state; the job waits for a validated
     * network, runs a shared account connect and leaves connect pending only when the result was
     * undetermined.
     */
    private fun startRecovery() {
        val session = currentSession ?: return
        val generation = session.generation
        val registry = sessionRegistry
        val im = registry.activeManager(generation)
        if (im != null && isRecoverable(im.stateSnapshot)) {
            registry.setRecovering(generation, true)
            // Recovering is set to true before the slot is checked, so it stays set even when no
            // job is installed.
            val slot = registry.recoveryJobSlot(generation, im) ?: return
            val job = session.scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
                awaitNetworkValidation()
                val result = awaitAccountConnect(session, im, ticketCounter.incrementAndGet())
                sessionRegistry.setConnectPending(generation, result.exists == null)
            }
            if (!registry.installRecoveryJob(slot, job)) {
                job.cancel()
                return
            }
            slot.previous?.cancel()
            job.start()
        }
    }

    // Tears down the current runtime generation and hands back its IM manager, if any.
    fun resetRuntime(): ImClient? {
        // Incremented first, so every closure and job holding the old generation fails its checks
        // before anything is torn down.
        val generation = runtimeGeneration.incrementAndGet()
        currentSession = null
        if (::domainRouter.isInitialized) {
            domainRouter.shutdown()
        }
        sdkJob.cancel()
        imReconnectJob?.cancel()
        imReconnectJob = null
        val context = appContext
        val callback = networkCallback
        networkCallback = null
        // Unregistering is wrapped so a failure there cannot abort the teardown.
        if (context != null && callback != null) {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            runCatching {
                manager?.unregisterNetworkCallback(callback)
            }
        }
        // The registry hands back every job and the active manager of the old generation; the
        // manager is detached but not released, so install can reinstall it.
        val teardown = sessionRegistry.reset(generation)
        teardown.roomJob?.cancel()
        teardown.accountJob?.cancel()
        teardown.recoveryJob?.cancel()
        teardown.connect?.cancel()
        val im = teardown.manager
        im?.detachRuntime()
        return im
    }

    /**
     * Each state field is published under two key names, and runtimeGeneration is read when the
     * map is built, not taken from the snapshot.
     */
    private fun imStateMap(state: ImClient.ImStateSnapshot): Map<String, Any?> = mapOf(
        "account" to state.accountState,
        "accountState" to state.accountState,
        "room" to state.roomState,
        "roomState" to state.roomState,
        "userId" to state.userId,
        "desiredRoomId" to state.desiredRoomId,
        "desiredChannel" to state.desiredRoomId,
        "joinedRoomId" to state.joinedRoomId,
        "joinedChannel" to state.joinedRoomId,
        "errorCode" to state.errorCode,
        "errorKind" to state.errorKind,
        "recoverable" to state.recoverable,
        "runtimeGeneration" to runtimeGeneration.get(),
        "version" to 1
    )

    /**
     * Runs on the current sdkScope, so a refresh in flight is cancelled by the next resetRuntime.
     */
    private fun refreshDomainRouter(router: DomainRouter) {
        sdkScope.launch(Dispatchers.IO) {
            router.refreshRoutes()
        }
    }
}
