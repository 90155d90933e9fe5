package app.bridge

import feed.FeedContext
import live.session.FeedCoordinator
import org.json.JSONObject

/**
 * The page's `live_seamlessEnter`, run at once or once the host lets the room entry through:
 * enters the room through the native feed and answers with the entry (room, mode, switch
 * generation, whether the playing RTC was kept), or the coordinator's refusal.
 */
class SeamlessEnterAction(
    private val roomId: String,
    private val controller: FeedCoordinator,
    private val feedContext: FeedContext?,
    private val rooms: List<String>?,
    private val page: Int,
    private val hasMore: Boolean,
    private val preferCurrentPool: Boolean,
    private val maxLookupPages: Int,
    private val respond: (Int, String, Any?) -> Unit,
) : () -> Unit {

    override fun invoke() {
        controller.seamlessEnter(
            roomId, feedContext, rooms, page, hasMore, preferCurrentPool, maxLookupPages,
        ) { state, error ->
            if (state == null) {
                respond(error?.code ?: 410, error?.message ?: "native feed released", null)
            } else {
                respond(0, "success", JSONObject()
                    .put("roomId", state.roomId)
                    .put("mode", state.mode.name)
                    .put("switchGeneration", state.switchGeneration)
                    .put("rtcUpgradedInPlace", state.rtcUpgradedInPlace))
            }
        }
    }
}

/**
 * The host's decision on a submitted room entry (`roomEntryHandler("submit", entryId, this)`):
 * accepted runs the entry; otherwise the page hears why it was cancelled.
 */
class SeamlessEntryCallback(
    private val action: () -> Unit,
    private val respond: (Int, String, Any?) -> Unit,
) : (Boolean, String) -> Unit {

    override fun invoke(accepted: Boolean, reason: String) {
        if (accepted) {
            action()
        } else {
            respond(-1, reason.ifBlank { "room_entry_cancelled" }, null)
        }
    }
}

/**
 * The host's answer to a room entry step (`prepare`, `cancel`, `painted`) of
 * `roomEntryHandler(operation, entryId, this)`: success, or the host's reason for refusing.
 */
class RoomEntryCallback(
    private val respond: (Int, String, Any?) -> Unit,
) : (Boolean, String) -> Unit {

    override fun invoke(accepted: Boolean, reason: String) {
        if (accepted) {
            respond(0, "success", null)
        } else {
            respond(-1, reason.ifBlank { "room_entry_unavailable" }, null)
        }
    }
}
