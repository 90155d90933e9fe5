package app.bridge

import app.gift.GiftManager
import org.json.JSONObject

/**
 * Answers the page's `gift_play` once: success with the played count when the animation ends,
 * "stopped" when it is stopped first, or the failure's code and message.
 */
class GiftPlayCallback(
    private val respond: (Int, String, Any?) -> Unit,
    private val quantity: Int,
) : GiftManager.PlayCallback {

    override fun onFinished() {
        respond(0, "success", JSONObject().put("count", quantity))
    }

    override fun onStopped() {
        respond(0, "stopped", null)
    }

    override fun onFailed(code: Int, message: String) {
        respond(code, message, null)
    }
}
