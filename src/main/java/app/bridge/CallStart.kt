package app.bridge

import com.zb.live.sdk.onevone.OnevoneCallActivity
import http.HttpException

/**
 * call_cancelStart: cancels the one-to-one call being started (its start request, or the call
 * while it rings) and answers with the cancelled call's fields, or null when none was ringing.
 */
suspend fun cancelCallStart(respond: (Int, String, Any?) -> Unit) {
    try {
        respond(0, "ok", OnevoneCallActivity.cancelStart())
    } catch (e: Exception) {
        val status = if (e is HttpException) e.code else 400
        respond(status, e.message ?: "\u65e0\u6cd5\u53d6\u6d88\u901a\u8bdd", null)
    }
}
