/*
 * The program's CallBridge: sends each call action (start, status, cancel, hangup) to the live API
 * as POST /api/calls/<action> through the signed-in account, checks the call JSON it answers with
 * CallPayloads.validateCall against the call it tracks, and keeps that call's id and status. It is
 * connected while it holds a call whose status is not an end state.
 */
package app.call

import app.account.AccountSession
import http.HttpException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LiveApiCallBridge(private val auth: AccountSession) : CallBridge {
    @Volatile private var state = "idle"
    @Volatile private var callId = ""

    override fun isConnected(): Boolean = callId.isNotEmpty() && state !in CallPayloads.terminalStates

    override fun getState(): String = state

    override fun getCallId(): String = callId

    override fun reset() {
        state = "idle"
        callId = ""
    }

    /** The validated call JSON; HttpException when the API refuses, with its status or code. */
    override suspend fun dispatch(type: String, callId: String?, payload: JSONObject?): JSONObject {
        val body = JSONObject(payload?.toString() ?: "{}")
        if (callId != null) {
            body.put("call_id", callId)
        }
        val response = withContext(Dispatchers.IO) { auth.request("POST", "/api/calls/$type", null, body, null, null) }
        val status = response.optInt("_httpStatus")
        val code = response.optInt("code")
        if (status >= 400 || code != 0) {
            throw HttpException(if (status >= 400) status else code, response.optString("message", "HTTP $status"))
        }
        val data = CallPayloads.INSTANCE.validateCall(response.optJSONObject("data") ?: JSONObject(), callId)
        this.callId = data.optString("call_id")
        state = data.optString("status")
        return data
    }
}
