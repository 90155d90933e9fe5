package app.bridge

import app.account.AccountSession
import org.json.JSONObject

/** Answers `im_connectExisting` with the outcome of the shared IM account connect. */
suspend fun connectExistingIm(
    respond: (Int, String, Any?) -> Unit,
    @Suppress("UNUSED_PARAMETER") dispatcher: BridgeDispatcher,
) {
    respond(0, "success", connectJson(SdkRuntime.connectImExisting()))
}

/**
 * Answers `live_connectChat` once the IM account connect for the page's account is done; 1003 when
 * the page's chat session was replaced meanwhile ([generation] is the one the call began in).
 */
suspend fun connectChat(
    generation: Long,
    @Suppress("UNUSED_PARAMETER") dispatcher: BridgeDispatcher,
    params: JSONObject,
    respond: (Int, String, Any?) -> Unit,
) {
    val result = SdkRuntime.connectImExisting()
    if (generation != SdkRuntime.auth.chatGeneration()) {
        respond(1003, "chat session changed", null)
        return
    }
    respond(0, "success", connectJson(result).put("accountId", params.optString("accountId")))
}

private fun connectJson(result: SdkRuntime.ImConnectExistingResult): JSONObject =
    JSONObject()
        .put("exists", result.exists ?: JSONObject.NULL)
        .put("started", result.started)
        .put("ready", result.ready)
        .put("accountState", result.state.accountState)
        .put("roomState", result.state.roomState)
        .put("userId", result.state.userId ?: JSONObject.NULL)

/** Hands each event of a private chat stream to the page as `chat_event`. */
class ChatStreamListener(
    @Suppress("unused") private val dispatcher: BridgeDispatcher,
    private val streamId: String,
) : AccountSession.ChatListener {

    override fun onEvent(event: JSONObject) {
        SdkRuntime.emitEvent(
            "chat_event",
            mapOf("streamId" to streamId, "type" to event.optString("type", "message"), "event" to event),
        )
    }
}
