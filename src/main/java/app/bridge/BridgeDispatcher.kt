/*
 * Routes named actions from a page bridge to the SDK runtime's modules (RTC, gifts, auth, live
 * container, metrics, system services) and reports each outcome through a respond(code, message,
 * data) callback, where code 0 means success. Many branches validate and answer on the calling
 * thread, while others launch on runtime.mainScope (IO or Main) or post to the main looper, so
 * respond can fire on another thread after dispatch has returned. The dispatcher shares state
 * across actions: http_request registers cancellation tokens that http_cancel and the request's
 * own completion remove, and live_joinRoom records its params and room ticket for exitToFeed to
 * close later. A companion set of dismissed viewer ids and a JPEG preview builder live at class
 * level, independent of any one instance.
 */
package app.bridge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import app.packages.AuthRequest
import com.zb.live.sdk.CustomerServiceActivity
import app.debug.DebugLogSink
import feed.FeedContext
import feed.FeedRoomParser
import gift.GiftPriority
import http.CancellableRequest
import http.HttpException
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.log.Logger
import org.json.JSONObject

/**
 * Dispatches every bridge action to the corresponding module method.
 *
 * Keeps per-request cancellation tokens for `http_request` so `http_cancel`
 * can abort an in-flight call.
 */
class BridgeDispatcher(private val runtime: SdkRuntime) {

    /**
     * Keyed by the page's requestId. Entries are added on the dispatching thread and removed from
     * IO coroutines, hence the concurrent map. Removal on completion uses remove(key, value), so a
     * finished request never drops a newer request that reused its id.
     */
    private val requests = ConcurrentHashMap<String, CancellableRequest>()

    /** Params of the most recent `live_joinRoom`. */
    @Volatile
    var lastParams: JSONObject? = null

    /** Room ticket created by the most recent `live_joinRoom`. */
    @Volatile
    var joinRoomTicket: SdkRuntime.ImRoomIntentTicket? = null

    /**
     * Every branch reports through respond. Codes seen here: 0 success, 400 bad or missing params,
     * 404 unknown action, 500 local failure, -1 unavailable or failed platform call, 1002 no
     * usable access token, 1003 account or chat session mismatch, or the code carried by an
     * HttpException. Branches that launch coroutines or post to the main looper respond later, off
     * the caller's stack.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod", "ReturnCount", "ThrowsCount")
    fun dispatch(
        action: String,
        params: JSONObject,
        host: AuthRequest,
        respond: (Int, String, Any?) -> Unit,
    ) {
        // Missing keys read through optString come back as "", and optInt/optBoolean fall back to
        // their defaults, so absent params are handled by the blank and default checks below,
        // never by exceptions.
        when (action) {
            "live_requestHostTabSwitch" -> {
                val direction = params.optString("direction")
                // Only the exact strings "previous" and "next" pass; a missing key reads as "" and
                // is rejected with 400.
                if (direction != "previous" && direction != "next") {
                    respond(400, "invalid host tab direction", null)
                    return
                }
                // Success is reported even when no listener is registered, because the safe call
                // simply skips.
                runtime.hostTabSwitchListener?.invoke(direction)
                respond(0, "success", null)
            }
            "live_syncChatSession" -> {
                // The sync runs on IO. If liveContainer is null nothing runs and success is still
                // reported. Any exception becomes code 1003 carrying the exception's message.
                runtime.mainScope.launch(Dispatchers.IO) {
                    try {
                        runtime.liveContainer?.syncChatSession(params)
                        respond(0, "success", null)
                    } catch (e: Exception) {
                        respond(1003, e.message ?: "chat session changed", null)
                    }
                }
            }
            "live_openUrl" -> {
                val url = params.optString("url")
                // openUrl returns a Boolean, and false is reported as -1 instead of throwing.
                if (runtime.requireSystem().openUrl(url)) {
                    respond(0, "success", null)
                } else {
                    respond(-1, "open_url_failed", null)
                }
            }
            "customer_openH5" -> {
                val raw = params.optString("url")
                // Only the URL returned by resolveLaunchUrl is ever opened, never the raw param;
                // null means the URL was not accepted, and the page gets a 400 with a user-facing
                // message.
                val allowed = CustomerServiceActivity.resolveLaunchUrl(raw)
                if (allowed == null) {
                    respond(400, "客服链接暂时不可用，请稍后重试", null)
                } else {
                    // Opening the customer service screen is posted to the main looper, so respond
                    // runs there; an exception while opening becomes 500.
                    Handler(Looper.getMainLooper()).post {
                        try {
                            runtime.openCustomerService(allowed)
                            respond(0, "success", null)
                        } catch (_: Exception) {
                            respond(500, "暂时无法打开客服，请稍后重试", null)
                        }
                    }
                }
            }
            "system_copyText" -> {
                val text = params.optString("text")
                // Blank text is rejected before the length check; the limit counts Kotlin chars
                // (UTF-16 units), so 4096 is the largest accepted length.
                if (text.isBlank()) { respond(400, "text required", null); return }
                if (text.length > 4096) { respond(400, "text too long", null); return }
                // The label defaults to "text" and is cut to its first 64 chars.
                val label = params.optString("label", "text").take(64)
                if (runtime.requireSystem().copyText(text, label)) {
                    respond(0, "success", null)
                } else {
                    respond(500, "copy failed", null)
                }
            }
            "user_pickImage" -> {
                // No respond here: the callback receives respond and this dispatcher and is left
                // to answer once a pick completes.
                runtime.requireSystem().pickImage(ImagePickCallback(respond, this))
            }
            "chat_pickMedia" -> {
                // Only kind "video" selects video; anything else, including a missing kind,
                // selects audio.
                val mimeType = if (params.optString("kind") == "video") "video/*" else "audio/*"
                runtime.mainScope.launch(Dispatchers.Main) {
                    // The picker is looked up on the main dispatcher; a null picker ends the
                    // request with 500.
                    val picker = runtime.requireSystem().mediaPicker()
                    if (picker == null) respond(500, "picker unavailable", null)
                    else picker.invoke(mimeType, PickMediaCallback(respond))
                }
            }
            "media_upload" -> {
                // "localPath" is used only when "path" is blank.
                val path = params.optString("path").ifBlank {
                    params.optString("localPath")
                }
                // The purpose defaults to "chat" and is normalised before the allow-list check,
                // e.g. " Room_Cover " becomes "room_cover" and passes; Locale.ROOT keeps
                // lowercasing independent of the device language.
                val purpose = params.optString("purpose", "chat").trim().lowercase(Locale.ROOT)
                if (path.isBlank()) { respond(400, "path required", null); return }
                if (purpose !in uploadPurposes) {
                    respond(400, "unsupported upload purpose", null)
                    return
                }
                // The upload runs on IO and receives respond, the normalised purpose, this
                // dispatcher and the host request; its answer comes from there.
                runtime.mainScope.launch(Dispatchers.IO) {
                    uploadMedia(path, respond, purpose, this@BridgeDispatcher, host)
                }
            }
            "gift_play" -> {
                val url = params.optString("url")
                // Missing, zero or negative counts all become 1.
                val quantity = params.optInt("count", 1).coerceAtLeast(1)
                // The snake_case key wins whenever it is present, even with a false value; the
                // camelCase key is read only when it is absent, and with neither key playback is
                // full screen.
                val fullScreen = if (params.has("full_screen")) {
                    params.optBoolean("full_screen", true)
                } else {
                    params.optBoolean("fullScreen", true)
                }
                runtime.gift.play(url, quantity, fullScreen, GiftPlayCallback(respond, quantity))
            }
            "gift_stop" -> {
                runtime.gift.stop()
                respond(0, "success", null)
            }
            "gift_preload" -> {
                // Each array entry is stringified, trimmed and dropped if empty, so ["a", " ", ""]
                // preloads one URL and the reply reports count 1.
                val urls = mutableListOf<CharSequence>()
                params.optJSONArray("urls")?.let { arr ->
                    for (index in 0 until arr.length()) {
                        arr.optString(index, "").trim().takeIf { it.isNotEmpty() }?.let(urls::add)
                    }
                }
                // "event" and "visible" are matched case-insensitively; any other or missing value
                // falls back to BACKGROUND.
                val priority = when (params.optString("priority").lowercase()) {
                    "event" -> GiftPriority.EVENT
                    "visible" -> GiftPriority.VISIBLE
                    else -> GiftPriority.BACKGROUND
                }
                runtime.gift.preload(urls, priority)
                respond(0, "success", JSONObject().put("count", urls.size))
            }
            "live_exitToFeed" -> {
                // keepPlayback defaults to true and roomClosed to false; live_leaveRoom takes the
                // same route with the same defaults.
                exitToFeed(
                    keepPlayback = params.optBoolean("keepPlayback", true),
                    roomClosed = params.optBoolean("roomClosed", false),
                    respond = respond,
                )
            }
            "live_prepareRoomEntry", "live_cancelRoomEntry", "live_roomEntryPainted" -> {
                // All three entry actions need a non-blank entryId and a registered handler;
                // otherwise -1 with "room_entry_unavailable".
                val entryId = params.optString("entryId")
                val roomEntryHandler = runtime.roomEntryHandler
                if (entryId.isBlank() || roomEntryHandler == null) {
                    respond(-1, "room_entry_unavailable", null)
                } else {
                    // Maps each action to the operation word the handler expects; anything not
                    // prepare or painted is treated as cancel.
                    val operation = when (action) {
                        "live_prepareRoomEntry" -> "prepare"
                        "live_roomEntryPainted" -> "painted"
                        else -> "cancel"
                    }
                    // The handler answers through RoomEntryCallback, so no respond happens here on
                    // success.
                    roomEntryHandler(operation, entryId, RoomEntryCallback(respond))
                }
            }
            "live_feedAcceptTrace" -> {
                // Only traced to the debug sink; a missing detail is passed as "".
                DebugLogSink.traceFeedAccept(
                    params.optString("event"),
                    params.optString("detail", ""),
                )
                respond(0, "ok", null)
            }
            "live_setHorizontalGestureLock" -> {
                val locked = params.optBoolean("locked", false)
                // The reply echoes the resolved flag, so a missing "locked" param is reported as
                // false.
                runtime.gestureLockListener?.invoke(locked)
                respond(0, "success", JSONObject().put("locked", locked))
            }
            // ── relay ──
            "pay_openH5" -> {
                // Falls back to "pay_url" when "url" is blank, and trims whichever value was
                // chosen.
                val url = params.optString("url")
                    .ifBlank { params.optString("pay_url") }
                    .trim()
                if (url.isBlank()) { respond(400, "url required", null); return }
                // The pay page opens on the main looper. Any Throwable is logged together with the
                // URL and reported as 500 with its message.
                Handler(Looper.getMainLooper()).post {
                    try {
                        runtime.requireSystem().openPayPage(url)
                        respond(
                            0, "success",
                            JSONObject().put("url", url),
                        )
                    } catch (t: Throwable) {
                        Logger.error("BridgeDispatcher", "pay_openH5 failed url=$url", t)
                        respond(500, t.message ?: "open pay failed", null)
                    }
                }
            }
            "live_joinRoom" -> {
                // Rejoin guard: when the container is already showing a room whose mode is named
                // "ROOM", with the same roomId, and RTC is playing, the channel is not joined
                // again.
                val container = runtime.liveContainer
                if (container != null) {
                    val state = container.currentState()
                    val mode = state?.mode
                    if (state != null && mode?.name == "ROOM"
                        && state.roomId == params.optString("roomId")
                        && runtime.requireRtc().isPlaying()) {
                        Logger.info(
                            "BridgeDispatcher",
                            "live_joinRoom skipped — already in room ${state.roomId}",
                        )
                        // skipJoinRoom runs on IO and answers the request; returning here keeps
                        // the full join below from running.
                        runtime.mainScope.launch(Dispatchers.IO) {
                            skipJoinRoom(respond, state, this@BridgeDispatcher)
                        }
                        return
                    }
                }
                val roomId = params.optString("roomId")
                val channelName = params.optString("channel")
                val rtcToken = params.optString("token")
                // A uid of 0 or below falls back to the stored user id via resolveUid.
                val rawUid = params.optInt("uid", 0)
                val uid = resolveUid(rawUid)
                // hostUid may arrive as a number or a numeric string; anything else reads as 0.
                val hostUid = readIntParam(params, "hostUid")
                val appId = runtime.tokenStore.agoraAppId()
                // The app id check comes first, so a logged-out session gets 500 even when channel
                // and token are also missing.
                if (appId.isBlank()) {
                    respond(500, "agora appId missing — login first", null)
                    return
                }
                if (rtcToken.isBlank() || channelName.isBlank()) {
                    respond(400, "channel/token required", null)
                    return
                }

                // Only the app id's length and whether a token is present are logged, never their
                // values.
                Logger.info(
                    "BridgeDispatcher",
                    "live_joinRoom roomId=$roomId channel=$channelName rawUid=$rawUid uid=$uid " +
                        "appIdLen=${appId.length} tokenPresent=${rtcToken.isNotBlank()}",
                )
                // Each IM field tries its camelCase key first and then its alternatives in order,
                // e.g. with only "app_key" set, the app key comes from that key.
                val imSessionToken = params.optString("imToken").ifBlank {
                    params.optString("im_token")
                }
                val imSessionAppKey = params.optString("imAppKey").ifBlank {
                    params.optString("im_app_key").ifBlank {
                        params.optString("appkey").ifBlank { params.optString("app_key") }
                    }
                }
                val imSessionUserId = params.optString("imUserId").ifBlank {
                    params.optString("im_user_id").ifBlank {
                        params.optString("userId").ifBlank {
                            params.optString("user_id")
                        }
                    }
                }
                // With no IM channel given, the room id doubles as the IM channel.
                val imSessionChannel = params.optString("imChannel").ifBlank {
                    params.optString("im_channel").ifBlank { roomId }
                }
                // Both fields are stored before joining so exitToFeed can close this room intent
                // later.
                lastParams = params
                val ticket = runtime.openRoomIntent(roomId)
                joinRoomTicket = ticket
                // RTC is joined right away; the IM session is set up in the background.
                runtime.requireRtc().joinChannel(roomId, channelName, rtcToken, appId, uid, hostUid)
                // The IM session is set up on IO using the ticket created above, while the reply
                // below is sent at once; success therefore means the RTC join was issued, not that
                // IM is ready.
                runtime.mainScope.launch(Dispatchers.IO) {
                    joinRoomSession(
                        params,
                        imSessionToken,
                        imSessionUserId,
                        this@BridgeDispatcher,
                        ticket,
                        imSessionAppKey,
                        imSessionChannel,
                        roomId,
                    )
                }
                respond(0, "success", JSONObject().put("roomId", roomId))
            }
            // ── http_request ──
            "http_request" -> {
                val path = params.optString("path")
                // Managed paths never reach the network. The page gets a synthetic reply,
                // {httpStatus: 200, body: {code: 0, data: {managed_by_native: true,
                // heartbeat_interval_sec}}}, with message "managed_by_native".
                if (LifecycleGate.isManagedPath(path)) {
                    respond(0, "managed_by_native",
                        JSONObject()
                            .put("httpStatus", 200)
                            .put("body", JSONObject()
                                .put("code", 0)
                                .put("data", JSONObject()
                                    .put("managed_by_native", true)
                                    .put("heartbeat_interval_sec", LifecycleGate.HEARTBEAT_INTERVAL_SEC))))
                    return
                }
                val requestId = params.optString("requestId")
                // A new token replaces any earlier one under the same requestId, and the replaced
                // request is cancelled. Requests without an id are never registered, so
                // http_cancel cannot reach them.
                val cancellable = CancellableRequest()
                if (requestId.isNotBlank()) {
                    requests.put(requestId, cancellable)?.cancel()
                }
                runtime.mainScope.launch(Dispatchers.IO) {
                    try {
                        // Runs on IO. A missing access token ends the call with 1002 and the auth
                        // module's last failure reason, or a built-in message when there is none.
                        val token = runtime.auth.ensureAccessToken()
                        if (token.isNullOrBlank()) {
                            val reason = runtime.auth.lastFailureReason() ?: "\u5f53\u524d\u8d26\u53f7\u767b\u5f55\u72b6\u6001\u4e0d\u53ef\u7528"
                            respond(1002, reason, null)
                            return@launch
                        }
                        val method = params.optString("method", "GET")
                        // The path is read again inside the coroutine, and a blank one is rejected
                        // only after the token check.
                        val path = params.optString("path")
                        if (path.isBlank()) {
                            respond(400, "path required", null)
                            return@launch
                        }
                        // The body actually sent is whatever RequestBuilder derives from method,
                        // path and the page's body object.
                        val effectiveBody = RequestBuilder.build(method, path, params.optJSONObject("body"))
                        val resp = runtime.auth.request(
                            method,
                            path,
                            params.optJSONObject("query"),
                            effectiveBody,
                            host,
                            cancellable,
                        )
                        // The transport status travels inside the body; peel it off before replying.
                        val httpStatus = resp.optInt("_httpStatus", 200)
                        resp.remove("_httpStatus")
                        respond(0, "success", JSONObject()
                            .put("httpStatus", httpStatus)
                            .put("body", resp))
                    } catch (e: Throwable) {
                        // An HttpException's code becomes the reply code; any other Throwable is
                        // reported as 500.
                        val status = if (e is HttpException) e.code else 500
                        respond(status, e.message ?: "http failed", null)
                    } finally {
                        if (requestId.isNotBlank()) {
                            // Two-argument remove deletes the entry only while it still maps to
                            // this request's token.
                            requests.remove(requestId, cancellable)
                        }
                    }
                }
            }
            "http_cancel" -> {
                val requestId = params.optString("requestId")
                // An unknown or already finished id still gets success; only a registered token is
                // cancelled.
                requests.remove(requestId)?.cancel()
                respond(0, "success", null)
            }

            // ── live ──
            "live_switchRoom" -> {
                val controller = runtime.liveContainer
                if (controller == null) {
                    respond(400, "native feed coordinator missing", null)
                    return
                }
                // A missing delta reads as 0 and is rejected; any non-zero value is forwarded and
                // answered with "accepted".
                val delta = params.optInt("delta", 0)
                if (delta == 0) {
                    respond(400, "delta required", null)
                    return
                }
                controller.switchRoom(delta)
                respond(0, "accepted", JSONObject().put("delta", delta))
            }
            "live_muteRemote" -> {
                val mute = params.optBoolean("mute", false)
                runtime.requireRtc().muteRemote(mute)
                respond(0, "success", null)
            }
            "live_setVideoMasked" -> {
                val masked = params.optBoolean("masked", false)
                // "roomId" wins; "room_id" is read only when the former is blank, and the same
                // fallback is used by the next two actions.
                val roomId = params.optString("roomId").ifBlank {
                    params.optString("room_id")
                }
                runtime.requireRtc().setVideoMasked(masked, roomId)
                respond(0, "success", null)
            }
            "live_setAccessBlocked" -> {
                val blocked = params.optBoolean("blocked", false)
                val roomId = params.optString("roomId").ifBlank {
                    params.optString("room_id")
                }
                // Blocking applies to both access and playback on RTC, and the container's room
                // access is set to the inverse flag.
                runtime.requireRtc().setAccessBlocked(blocked, roomId)
                runtime.requireRtc().setPlaybackBlocked(blocked, roomId)
                runtime.liveContainer?.setRoomAccessAllowed(roomId, !blocked)
                respond(0, "success", JSONObject().put("blocked", blocked))
            }
            "live_setTicketAudioMuted" -> {
                val muted = params.optBoolean("muted", false)
                val roomId = params.optString("roomId").ifBlank {
                    params.optString("room_id")
                }
                runtime.requireRtc().setTicketAudioMuted(muted, roomId)
                respond(0, "success", null)
            }
            "live_setGlobalLiveAccess" -> {
                // "free" is the default only when "access_mode" is absent; a present but empty
                // "access_mode" yields "". "entitled" takes precedence over "active" whenever
                // present.
                val accessMode = params.optString("accessMode").ifBlank {
                    params.optString("access_mode", "free")
                }
                val entitled = if (params.has("entitled")) {
                    params.optBoolean("entitled", false)
                } else {
                    params.optBoolean("active", false)
                }
                runtime.liveContainer?.setGlobalLiveAccess(accessMode, entitled)
                respond(0, "success", JSONObject().put("accessMode", accessMode).put("entitled", entitled))
            }
            "live_getContainerState" -> {
                // With no container or no state, a FEED-mode reply is built with an empty roomId
                // and RTC's own playing flag.
                val state = runtime.liveContainer?.currentState()
                if (state == null) {
                    respond(
                        0,
                        "success",
                        JSONObject()
                            .put("mode", "FEED")
                            .put("roomId", "")
                            .put("playing", runtime.requireRtc().isPlaying()),
                    )
                } else {
                    respond(0, "success", JSONObject()
                        .put("mode", state.mode.name)
                        .put("overlay", state.overlay.name)
                        .put("roomId", state.roomId)
                        .put("playing", state.playing)
                        .put("rtcUpgradedInPlace", state.rtcUpgradedInPlace)
                        .put("switchGeneration", state.switchGeneration)
                        .put("capabilities", JSONObject(state.capabilities.toMap()))
                        .apply {
                            // errorMessage and session are added only when they are non-null.
                            state.errorMessage?.let { put("errorMessage", it) }
                            state.session?.let { put("session", JSONObject(it.toMap())) }
                        })
                }
            }

            "live_connectChat" -> {
                // The page's accountId must equal the session's accountSessionId, otherwise 1003;
                // when both are missing they compare as "" and pass.
                val session = runtime.auth.sessionJson()
                if (params.optString("accountId")
                        != session.optString("accountSessionId")) {
                    respond(1003, "account changed", null)
                    return
                }
                // The chat generation is captured before launching, so connectChat can tell
                // whether the chat state has moved on by the time it runs.
                val generation = runtime.auth.chatGeneration()
                runtime.mainScope.launch(Dispatchers.IO) {
                    connectChat(generation, this@BridgeDispatcher, params, respond)
                }
            }

            "live_setPanelOpen" -> {
                // Either flag counts as an open panel.
                val open = params.optBoolean("open", false) || params.optBoolean("blocking", false)
                runtime.panelOpenListener?.invoke(open)
                respond(0, "success", JSONObject().put("open", open))
            }
            "live_setScreenCapturePage" -> {
                val page = params.optString("page").trim()
                // roomVisible defaults to false, and the reply echoes the trimmed page and the
                // flag.
                val roomVisible = params.optBoolean("roomVisible", false)
                runtime.screenCapturePageListener?.invoke(page, roomVisible)
                respond(0, "success", JSONObject().put("page", page).put("roomVisible", roomVisible))
            }
            "live_setFeedVisible" -> {
                val visible = params.optBoolean("visible", true)
                // Visibility goes to the debug sink before the listener; a missing flag counts as
                // visible.
                DebugLogSink.setFeedVisible(visible)
                runtime.feedVisibleListener?.invoke(visible)
                respond(0, "success", JSONObject().put("visible", visible))
            }
            "live_pageRendered" -> {
                val page = params.optString("page").trim()
                runtime.pageRenderedListener?.invoke(page, params.optBoolean("roomVisible", false))
                respond(0, "success", JSONObject().put("page", page))
            }
            "live_prepareSecondary" -> {
                val page = params.optString("page").trim()
                // Without a handler no preparation is needed, and the page is told the request is
                // accepted.
                val prepare = runtime.prepareSecondaryHandler
                if (prepare == null) {
                    respond(0, "not_required", JSONObject().put("accepted", true))
                } else {
                    prepare.invoke(page, PrepareCallback(respond))
                }
            }
            "live_leaveRoom" -> {
                exitToFeed(
                    keepPlayback = params.optBoolean("keepPlayback", true),
                    roomClosed = params.optBoolean("roomClosed", false),
                    respond = respond,
                )
            }
            "live_firstRechargePromptDismissal" -> {
                // A blank viewerId is rejected. Otherwise dismiss=true adds the id to the
                // process-wide set, and the reply always reflects membership, so a call with
                // dismiss=false just queries the state.
                val viewerId = params.optString("viewerId")
                if (viewerId.isBlank()) {
                    respond(400, "viewerId required", null)
                } else {
                    if (params.optBoolean("dismiss", false)) {
                        dismissedViewerIds.add(viewerId)
                    }
                    respond(
                        0,
                        "ok",
                        JSONObject().put("dismissed", dismissedViewerIds.contains(viewerId)),
                    )
                }
            }
            "live_seamlessEnter" -> {
                val controller = runtime.liveContainer
                if (controller == null) {
                    respond(400, "native feed coordinator missing", null)
                    return
                }
                val roomId = params.optString("roomId")
                // The rooms array is parsed only when feedContext resolves, so an unknown context
                // leaves rooms null even when an array was sent.
                val feedContext = FeedContext.fromValue(params.optString("feedContext"))
                val rooms = params.optJSONArray("rooms")?.let { roomsArray ->
                    feedContext?.let { FeedRoomParser.parse(roomsArray) }
                }
                val page = params.optInt("page", 1)
                val hasMore = params.optBoolean("hasMore", false)
                val preferCurrentPool = params.optBoolean("preferCurrentPool", false)
                val maxLookupPages = params.optInt("maxLookupPages", 0)
                // A blank roomId is marked as "current_feed" in the debug sink.
                DebugLogSink.markEntry("seamless", roomId.ifBlank { "current_feed" })
                Logger.info(
                    "BridgeDispatcher",
                    "live_seamlessEnter roomId=$roomId feedContext=$feedContext rooms=${rooms?.size} page=$page hasMore=$hasMore preferCurrentPool=$preferCurrentPool maxLookupPages=$maxLookupPages",
                )
                // The action is built once. Without an entryId it runs directly; with one it is
                // submitted to the room entry handler as "submit", and the callback gets both the
                // action and respond. A missing handler is reported as -1 "room_entry_cancelled".
                val mainAction = SeamlessEnterAction(
                    roomId, controller, feedContext, rooms, page, hasMore, preferCurrentPool, maxLookupPages, respond,
                )
                val entryId = params.optString("entryId")
                if (entryId.isBlank()) {
                    mainAction.invoke()
                } else {
                    val roomEntryHandler = runtime.roomEntryHandler
                    if (roomEntryHandler == null) {
                        respond(-1, "room_entry_cancelled", null)
                    } else {
                        roomEntryHandler(
                            "submit",
                            entryId,
                            SeamlessEntryCallback(mainAction, respond),
                        )
                    }
                }
            }
            "live_applyFeedPool" -> {
                val controller = runtime.liveContainer
                if (controller == null) {
                    respond(400, "native feed coordinator missing", null)
                    return
                }
                val startRoomId = params.optString("startRoomId").ifBlank {
                    params.optString("roomId")
                }
                // Unlike live_seamlessEnter, an unknown or missing feed context falls back to
                // RECOMMEND.
                val feedContext = FeedContext.fromValue(params.optString("feedContext"))
                    ?: FeedContext.RECOMMEND
                val rooms = params.optJSONArray("rooms")
                // The raw array must be non-empty, and the parsed pool is checked again because
                // parsing can leave it empty.
                if (startRoomId.isBlank() || rooms == null || rooms.length() == 0) {
                    respond(400, "startRoomId and rooms required", null)
                    return
                }
                val poolRooms = FeedRoomParser.parse(rooms)
                if (poolRooms.isEmpty()) {
                    respond(400, "rooms empty", null)
                    return
                }
                val page = params.optInt("page", 1)
                val hasMore = params.optBoolean("hasMore", false)
                Logger.info(
                    "BridgeDispatcher",
                    "live_applyFeedPool context=$feedContext roomId=$startRoomId rooms=${poolRooms.size} page=$page hasMore=$hasMore",
                )
                controller.applyFeedPool(
                    startRoomId,
                    feedContext,
                    poolRooms,
                    page,
                    hasMore,
                )
                // The reply carries the context's value, which is the RECOMMEND value when the
                // fallback was used.
                respond(
                    0,
                    "success",
                    JSONObject().put("roomId", startRoomId).put("feedContext", feedContext.value),
                )
            }
            "live_setEntitlementLoading" -> {
                // A missing "loading" flag reads as false, and success is reported even without a
                // container.
                val container = runtime.liveContainer
                if (container != null) {
                    container.setEntitlementLoading(
                        params.optString("roomId"),
                        params.optString("requestId"),
                        params.optBoolean("loading"),
                    )
                }
                respond(0, "success", null)
            }
            "live_restoreRecommendFeed" -> {
                val controller = runtime.liveContainer
                if (controller == null) {
                    respond(400, "native feed coordinator missing", null)
                    return
                }
                controller.restoreRecommendFeed()
                respond(0, "success", null)
            }
            "live_previewStop" -> {
                // The native feed owns playback when present, so the preview is left alone.
                if (runtime.liveContainer != null) {
                    // Code 0 with "ignored_native_feed" tells the page that nothing was stopped.
                    respond(0, "ignored_native_feed", null)
                } else {
                    runtime.requireRtc().stopPreview()
                    respond(0, "success", null)
                }
            }
            "live_feed_refresh" -> {
                // Success is reported whether or not a refresh callback is registered.
                runtime.feedRefreshCallback?.invoke()
                respond(0, "success", null)
            }

            "metrics_track" -> {
                val eventName = params.optString("name")
                val eventParams = mutableMapOf<String, Any?>()
                // Each prop is copied as JSONObject.opt returns it, keeping the value's JSON type;
                // a missing "props" object tracks the event with an empty map.
                params.optJSONObject("props")?.let { json ->
                    json.keys().forEach { eventParams[it] = json.opt(it) }
                }
                runtime.metrics.track(eventName, eventParams)
                respond(0, "success", null)
            }

            "metrics_flush" -> {
                // Flushing only writes a log line; metrics are not called.
                Logger.info("BridgeDispatcher", "metrics_flush")
                respond(0, "success", null)
            }

            // ── im ──
            "im_replayState" -> {
                // Replays the current IM state through the runtime's events and answers right
                // away.
                runtime.emitImState()
                respond(0, "success", null)
            }
            "im_connectExisting" -> {
                // The existing IM connection is handled on IO, and connectExistingIm answers the
                // request.
                runtime.mainScope.launch(Dispatchers.IO) {
                    connectExistingIm(respond, this@BridgeDispatcher)
                }
            }

            // ── chat ──
            "chat_stop" -> {
                // The streamId is passed through as read, even when blank, and the reply is always
                // "stopped".
                runtime.auth.stopChatStream(params.optString("streamId"))
                respond(0, "stopped", null)
            }
            "chat_subscribe" -> {
                val streamId = params.optString("streamId")
                if (streamId.isBlank()) {
                    respond(400, "streamId required", null)
                    return
                }
                // The generation is read before setActiveStream, and the finally block compares
                // against it to detect a newer stream.
                val generation = runtime.auth.chatGeneration()
                runtime.auth.setActiveStream(streamId)
                runtime.mainScope.launch(Dispatchers.IO) {
                    try {
                        // subscribeChat runs on IO until the stream ends or throws, and the
                        // disconnected event is emitted after either.
                        runtime.auth.subscribeChat(
                            streamId,
                            params.optString("after_message", "0"),
                            host,
                            ChatStreamListener(this@BridgeDispatcher, streamId),
                        )
                    } catch (e: Exception) {
                        // Only the exception's class name is logged, not its message.
                        Logger.warn(
                            "BridgeDispatcher",
                            "Private chat stream disconnected: " + e.javaClass.simpleName,
                        )
                    } finally {
                        // Only report the disconnect if no newer stream has replaced this one.
                        if (generation == runtime.auth.chatGeneration()) {
                            runtime.emitEvent(
                                "chat_event",
                                mapOf("streamId" to streamId, "type" to "disconnected"),
                            )
                        }
                    }
                }
                // "started" is sent right away, before the stream has connected.
                respond(0, "started", null)
            }

            // ── call ──
            "call_start" -> {
                // The call opens on the main dispatcher. Non-HTTP failures are reported as 400
                // here, unlike the 500 used by most other actions.
                runtime.mainScope.launch(Dispatchers.Main) {
                    try {
                        runtime.openOnevoneCall(params)
                        respond(0, "ok", null)
                    } catch (e: Exception) {
                        val status = if (e is HttpException) e.code else 400
                        respond(status, e.message ?: "\u65e0\u6cd5\u53d1\u8d77\u901a\u8bdd", null)
                    }
                }
            }
            "call_cancelStart" -> {
                runtime.mainScope.launch(Dispatchers.Main) {
                    // Runs on the main dispatcher, and cancelCallStart answers the request.
                    cancelCallStart(respond)
                }
            }

            // ── auth ──
            "auth_getSession" -> {
                runtime.mainScope.launch(Dispatchers.IO) {
                    try {
                        // The token refresh result is not checked; the session JSON, with deviceId
                        // added, is returned whatever its contents, and only thrown errors become
                        // 500.
                        runtime.auth.ensureAccessToken()
                        val creds = runtime.auth.sessionJson().put(
                            "deviceId", runtime.metrics.deviceId()
                        )
                        respond(0, "success", creds)
                    } catch (e: Throwable) {
                        respond(500, e.message ?: "auth failed", null)
                    }
                }
            }
            "auth_codeLogin" -> {
                // A missing or non-object "body" is rejected before any coroutine starts.
                val body = params.optJSONObject("body")
                if (body == null) {
                    respond(400, "body required", null)
                    return
                }
                runtime.mainScope.launch(Dispatchers.IO) {
                    try {
                        // Login by code requires a usable access token first; without one the
                        // reply is 1002 with the last failure reason or a default message.
                        val hasAccessToken = !runtime.auth.ensureAccessToken().isNullOrBlank()
                        if (!hasAccessToken) {
                            val msg = runtime.auth.lastFailureReason()
                                ?: "\u5f53\u524d\u8d26\u53f7\u767b\u5f55\u72b6\u6001\u4e0d\u53ef\u7528"
                            respond(1002, msg, null)
                            return@launch
                        }
                        val data = runtime.auth.codeLogin(body, host)
                        respond(0, "success", data)
                    } catch (e: HttpException) {
                        respond(e.code, e.message ?: "验证码登录失败", null)
                    } catch (e: Throwable) {
                        Logger.error("BridgeDispatcher", "auth_codeLogin failed", e)
                        respond(500, e.message ?: "验证码登录失败", null)
                    }
                }
            }

            // ── other ──
            "app_close" -> {
                // Exits the room through the runtime and answers success.
                runtime.exitRoom()
                respond(0, "success", null)
            }

            else -> {
                // Unrecognised actions are logged and answered with 404, echoing the action name.
                Logger.warn("BridgeDispatcher", "unknown action: $action")
                respond(404, "unknown action: $action", null)
            }
        }
    }

    /**
     * With a live container, the container exits first; a ticket left by live_joinRoom is then
     * cleared and its room intent closed, with gifts stopped only when playback is not kept, and
     * the reply is "exit_to_feed". Without a container, the intent for RTC's current room (or ""
     * when there is none) is closed, the channel is left and gifts stop, so keepPlayback and
     * roomClosed are not used on that path.
     */
    fun exitToFeed(
        keepPlayback: Boolean,
        roomClosed: Boolean,
        respond: (Int, String, Any?) -> Unit,
    ) {
        val container = runtime.liveContainer
        if (container != null) {
            container.exitToFeed(keepPlayback, roomClosed)
            // A room the page joined itself (live_joinRoom) is left as without a container; the
            // feed's exit has already left the channel unless playback is kept.
            joinRoomTicket?.let {
                // The field is cleared before the intent is closed, so a later exit does not close
                // the same ticket again.
                joinRoomTicket = null
                runtime.closeRoomIntent(it.businessRoomId)
                if (!keepPlayback) {
                    runtime.gift.stop()
                }
            }
            respond(0, "exit_to_feed", null)
            return
        }
        runtime.closeRoomIntent(runtime.requireRtc().currentRoomId() ?: "")
        runtime.requireRtc().leaveChannel()
        runtime.gift.stop()
        respond(0, "success", null)
    }

    /** Falls back to the stored user id when the bridge sends no positive uid. */
    fun resolveUid(rawUid: Int): Int {
        if (rawUid > 0) {
            return rawUid
        }
        // A positive raw uid is returned unchanged. Otherwise the stored user id is parsed, e.g.
        // raw 0 with stored "12345" gives 12345, while a non-numeric or out-of-range stored id
        // gives 0.
        return runtime.tokenStore.userId.toIntOrNull() ?: 0
    }

    /** Reads a non-negative int that may arrive as a number or a numeric string; 0 otherwise. */
    fun readIntParam(json: JSONObject, key: String): Int {
        if (!json.has(key) || json.isNull(key)) {
            return 0
        }
        // Values are widened to Long before the range check, e.g. 42 or "42" gives 42, 3.9
        // truncates to 3, and true, "abc" or JSON null all give 0.
        val longValue = when (val raw = json.opt(key)) {
            null -> return 0
            is Int -> raw.toLong()
            is Long -> raw
            is Number -> raw.toLong()
            is String -> raw.toLongOrNull() ?: return 0
            else -> return 0
        }
        // Negative values and values above Int.MAX_VALUE give 0, e.g. 3000000000 or -1 both give
        // 0.
        return if (longValue in 0L..Int.MAX_VALUE.toLong()) longValue.toInt() else 0
    }

    companion object {
        /**
         * Lives in the companion, so every dispatcher instance shares it for the life of the
         * process. It is a concurrent key set, and nothing shown here removes ids from it.
         */
        val dismissedViewerIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /**
         * The purposes media_upload accepts, compared after trimming and lowercasing.
         */
        val uploadPurposes: Set<String> = setOf("avatar", "room_cover", "chat", "file", "common")

        /** Decodes the image at [path] into a small JPEG data URL, or null if it cannot be read. */
        fun buildChatPreview(path: String): String? {
            try {
                // The first pass reads only the dimensions without allocating pixels; an
                // unreadable file leaves them non-positive, and null is returned.
                val bounds = BitmapFactory.Options()
                bounds.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, bounds)
                val outWidth = bounds.outWidth
                val outHeight = bounds.outHeight
                if (outWidth <= 0 || outHeight <= 0) {
                    return null
                }
                // The sample size doubles until the longest side divided by it is at most 960,
                // e.g. 4000x3000 goes 1, 2, 4, 8 (4000/8 = 500), decoding at about 500x375.
                val max = maxOf(outWidth, outHeight)
                var sampleSize = 1
                while (max / sampleSize > 960) {
                    sampleSize *= 2
                }
                val decodeOptions = BitmapFactory.Options()
                decodeOptions.inSampleSize = sampleSize
                val decoded = BitmapFactory.decodeFile(path, decodeOptions) ?: return null
                // Scales the longest side down to 480 and never upscales, e.g. 500x375 gives a
                // scale of 0.96 and 480x360. The divisor is at least 1, and each side is kept at 1
                // or more.
                val scale = minOf(1.0f, 480.0f / maxOf(decoded.width, decoded.height).coerceAtLeast(1))
                val width = (decoded.width * scale).toInt().coerceAtLeast(1)
                val height = (decoded.height * scale).toInt().coerceAtLeast(1)
                // createScaledBitmap can return the same instance, so the source is recycled only
                // when a distinct bitmap came back.
                val scaled = if (width == decoded.width && height == decoded.height) {
                    decoded
                } else {
                    val resized = Bitmap.createScaledBitmap(decoded, width, height, true)
                    if (resized !== decoded) {
                        decoded.recycle()
                    }
                    resized
                }
                val stream = ByteArrayOutputStream()
                // JPEG at quality 72. Afterwards whichever bitmap is still live is recycled; when
                // a resized copy was made, the decoded one was already recycled above.
                scaled.compress(Bitmap.CompressFormat.JPEG, 72, stream)
                if (scaled !== decoded) {
                    scaled.recycle()
                } else {
                    decoded.recycle()
                }
                // NO_WRAP keeps the Base64 text free of line breaks so it forms one valid data
                // URL.
                return "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
            } catch (e: Throwable) {
                Logger.warn("BridgeDispatcher", "chat preview failed: " + e.message)
                return null
            }
        }
    }
}
