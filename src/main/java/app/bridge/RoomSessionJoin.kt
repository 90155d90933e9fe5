package app.bridge

import app.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.session.FeedCoordinator
import live.session.LiveEnterSession
import org.json.JSONObject

/**
 * `live_joinRoom` for the room the native feed already plays: nothing is joined again, and the
 * answer carries the feed's session. The IM request of an earlier page join is dropped (its ticket
 * is no longer the dispatcher's), since the feed holds the room's chat.
 */
fun skipJoinRoom(
    respond: (Int, String, Any?) -> Unit,
    state: FeedCoordinator.State,
    dispatcher: BridgeDispatcher,
) {
    dispatcher.joinRoomTicket = null
    respond(0, "success", JSONObject()
        .put("roomId", state.roomId)
        .put("skipped", true)
        .apply { state.session?.let { put("session", JSONObject(it.toMap())) } })
}

/**
 * The IM part of `live_joinRoom`, in the background after the RTC join: hands the room's IM
 * credentials (blank ones let the runtime use the stored or fetched account) to the runtime for the
 * ticket the join opened, which joins the IM room now or keeps retrying while that ticket is still
 * the dispatcher's latest and the runtime's current one.
 */
suspend fun joinRoomSession(
    params: JSONObject,
    imToken: String,
    imUserId: String,
    dispatcher: BridgeDispatcher,
    ticket: SdkRuntime.ImRoomIntentTicket,
    imAppKey: String,
    imChannel: String,
    roomId: String,
) {
    val expireAt = dispatcher.readIntParam(params, "imExpireAt").takeIf { it > 0 }
        ?: dispatcher.readIntParam(params, "im_expire_at")
    val joined = SdkRuntime.requestImRoom(ticket, imAppKey, imUserId, imToken, expireAt, imChannel) {
        dispatcher.joinRoomTicket === ticket && SdkRuntime.isCurrentTicket(ticket)
    }
    Logger.info("BridgeDispatcher", "live_joinRoom IM room=$roomId channel=$imChannel joined=$joined")
}

/**
 * The native feed's chat for a room it entered (FeedCoordinator's openChat): a room intent of its
 * own, and the session's IM credentials for it, joined while that intent is the current one.
 */
fun requestFeedChat(session: LiveEnterSession) {
    val ticket = SdkRuntime.openRoomIntent(session.roomId)
    SdkRuntime.mainScope.launch(Dispatchers.IO) {
        SdkRuntime.requestImRoom(
            ticket, session.imAppKey, session.imUserId, session.imToken,
            session.imExpireAt.toInt(), session.imChannel,
        ) { SdkRuntime.isCurrentTicket(ticket) }
    }
}
