/*
 * The one-to-one call screen. open starts a voice or video call to a host at the live API through a
 * CallBridge and shows this screen for it; the screen joins the call's RTC channel with an
 * AgoraSession on the engine the feed yields, follows the call's status from the API (polled) and
 * from IM (onSdkEvent), lays its views out with CallViewStyler, plays the waiting and hang-up tones
 * through PhaseToneController, and closes a moment after the call reaches an end state.
 */
package com.zb.live.sdk.onevone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.bridge.SdkRuntime
import app.bridge.newRuntimeScope
import app.call.CallBridge
import app.call.CallEvents
import app.call.CallPayloads
import app.call.CallViewStyler
import app.call.LiveApiCallBridge
import app.call.PhaseToneController
import app.call.RawSoundPlayer
import app.rtc.AgoraSession
import com.example.qysqclient.R
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class OnevoneCallActivity : Activity() {

    companion object {
        private const val TAG = "OnevoneCall"
        private const val EXTRA_CALL = "call"
        const val POLL_MS = 2000L
        const val CLOSE_DELAY_MS = 1500L

        /** The call being started or shown; one at a time. */
        @Volatile private var bridge: CallBridge? = null
        @Volatile private var cancelRequested = false
        private var screen: OnevoneCallActivity? = null
        private val main = Handler(Looper.getMainLooper())
        /** Runs the API requests that end a call after its screen has gone. */
        private val background = newRuntimeScope(SupervisorJob())

        /**
         * Starts the call params describe ({peer_id, kind}) and opens the screen for it; throws
         * the API's refusal (HttpException) or the check that failed on its answer.
         */
        @JvmStatic
        suspend fun open(context: Context, params: JSONObject) {
            if (bridge?.isConnected == true) {
                throw IllegalStateException("已有通话正在进行")
            }
            val call = LiveApiCallBridge(SdkRuntime.auth)
            bridge = call
            cancelRequested = false
            try {
                val data = call.send("start", null, params)
                if (cancelRequested) {
                    call.send("cancel", call.callId, null)
                    throw IllegalStateException("通话已取消")
                }
                CallPayloads.INSTANCE.parseRtcUid(data)
                val intent = Intent(context, OnevoneCallActivity::class.java).putExtra(EXTRA_CALL, data.toString())
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                if (bridge === call) {
                    bridge = null
                }
                throw e
            }
        }

        /**
         * Cancels the call being started: its start request, or the call while it rings. Gives
         * the cancelled call's fields, or null when no call was ringing.
         */
        suspend fun cancelStart(): JSONObject? {
            val call = bridge ?: return null
            if (call.callId.isEmpty()) {
                cancelRequested = true
                return null
            }
            // The screen's phase also follows the IM call events, so it is the newer one.
            val shown = screen
            val phase = if (shown != null && shown.call === call) shown.state.optString("phase", call.state) else call.state
            if (CallPayloads.INSTANCE.mapStatusToAction(phase) != "cancel") {
                return null
            }
            val data = call.send("cancel", call.callId, null)
            main.post {
                val shown = screen
                if (shown != null && shown.call === call) shown.update(data) else if (bridge === call) bridge = null
            }
            return CallPayloads.INSTANCE.filterFields(data)
        }

        /** Every SDK event; the one-to-one call events go to the open screen. */
        @JvmStatic
        fun onSdkEvent(event: String, data: Map<String, Any?>) {
            if (CallEvents.INSTANCE.isOneVOneCall(data)) {
                main.post { screen?.onCallEvent(data) }
            }
        }
    }

    private val scope = newRuntimeScope(SupervisorJob())
    private val state = JSONObject()
    private lateinit var call: CallBridge
    private lateinit var session: AgoraSession
    private lateinit var tones: PhaseToneController
    private lateinit var root: View
    private lateinit var remote: TextureView
    private lateinit var local: TextureView
    private lateinit var status: TextView
    private var ended = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val current = bridge
        val data = intent.getStringExtra(EXTRA_CALL)?.let(::JSONObject)
        if (current == null || data == null || data.optString("call_id") != current.callId) {
            ended = true
            finish()
            return
        }
        call = current
        screen = this
        setContentView(R.layout.onevone_call)
        root = requireViewById(R.id.call_root)
        remote = requireViewById(R.id.call_remote_view)
        local = requireViewById(R.id.call_local_view)
        status = requireViewById(R.id.call_status)
        requireViewById<TextView>(R.id.call_peer).text = data.optString("peer_nickname")
        requireViewById<View>(R.id.call_hangup).setOnClickListener { hangUp() }
        val onError = { e: Exception -> Log.w(TAG, "call tone: ${e.message}"); Unit }
        tones = PhaseToneController(
            { RawSoundPlayer(this, R.raw.call_waiting, true, onError) },
            { RawSoundPlayer(this, R.raw.call_hangup, false, onError) },
            onError
        )
        val video = data.optString("kind") == "video"
        state.put("kind", data.optString("kind")).put("camera", video)
        session = AgoraSession(
            this, SdkRuntime.rtc, remote, local,
            { up -> Log.d(TAG, "rtc connected=$up") },
            { present -> state.put("peerPresent", present); render() },
            { refresh(true) },
            { message -> fail(message) },
            { name, details -> Log.d(TAG, "$name $details") },
            { off -> state.put("peerCameraOff", off); render() }
        )
        try {
            session.setPublishing(video)
            session.joinRoom(SdkRuntime.tokenStore.agoraAppId(), data.optString("rtc_channel"),
                data.optString("rtc_token"), CallPayloads.INSTANCE.parseRtcUid(data), video)
        } catch (e: Exception) {
            fail(e.message ?: getString(R.string.call_failed))
            return
        }
        update(data)
        scope.launch {
            while (!ended) {
                delay(POLL_MS)
                refresh(false)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (::tones.isInitialized) tones.setSoundEnabled(true)
    }

    override fun onStop() {
        if (::tones.isInitialized) tones.setSoundEnabled(false)
        super.onStop()
    }

    override fun onDestroy() {
        scope.cancel()
        if (screen === this) {
            screen = null
        }
        if (::tones.isInitialized) {
            tones.end()
            session.close()
        }
        // Leaving the screen ends a call that is still on.
        if (!ended) {
            ended = true
            endAtApi()
            finishCall(call)
        }
        super.onDestroy()
    }

    /** Takes a call JSON checked against this call: its status becomes the phase. */
    private fun update(data: JSONObject) {
        if (ended) return
        val phase = CallPayloads.INSTANCE.filterFields(data).optString("status")
        state.put("phase", phase)
        if (phase == "active") {
            session.setVideoEnabled(true)
        }
        tones.onPhaseChanged(phase, state.optBoolean("ending"))
        status.text = getString(label(phase))
        render()
        if (phase in CallPayloads.terminalStates) {
            end()
        }
    }

    private fun label(phase: String): Int = when (phase) {
        "ringing" -> R.string.call_ringing
        "connecting" -> R.string.call_connecting
        "active" -> R.string.call_active
        "rejected" -> R.string.call_rejected
        "timeout" -> R.string.call_timeout
        "cancelled" -> R.string.call_cancelled
        else -> R.string.call_ended
    }

    private fun render() {
        CallViewStyler.applyCallLayout(root, remote, local, state)
    }

    private fun refresh(renewToken: Boolean) {
        scope.launch {
            try {
                val data = call.send("status", call.callId, null)
                if (renewToken) {
                    session.setToken(data.optString("rtc_token"))
                }
                update(data)
            } catch (e: Exception) {
                Log.w(TAG, "status: ${e.message}")
            }
        }
    }

    /** IM call events carry the call JSON as payload; without one the API is asked. */
    private fun onCallEvent(data: Map<*, *>) {
        if (ended) return
        val payload = (data["customExts"] as? Map<*, *>)?.get("payload") ?: return refresh(false)
        try {
            update(CallPayloads.INSTANCE.validateCall(JSONObject(payload.toString()), call.callId))
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /** The hang-up button: cancel while ringing, else hang up; the tones stop at once. */
    private fun hangUp() {
        if (ended || state.optBoolean("ending")) return
        val phase = state.optString("phase")
        state.put("ending", true)
        tones.onPhaseChanged(phase, true)
        render()
        scope.launch {
            try {
                update(call.send(CallPayloads.INSTANCE.mapStatusToAction(phase), call.callId, null))
            } catch (e: Exception) {
                state.put("ending", false)
                render()
                Toast.makeText(this@OnevoneCallActivity, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** The call failed here (RTC): the API is told, the screen shows why and closes. */
    private fun fail(message: String) {
        if (ended) return
        state.put("phase", "failed")
        tones.onPhaseChanged("failed", false)
        status.text = message
        render()
        endAtApi()
        end()
    }

    /** Tells the API that the call ended here: cancelled while it rings, else hung up. */
    private fun endAtApi() {
        if (!call.isConnected) return
        val action = CallPayloads.INSTANCE.mapStatusToAction(call.state)
        val id = call.callId
        background.launch {
            try {
                call.send(action, id, null)
            } catch (e: Exception) {
                Log.w(TAG, "$action: ${e.message}")
            }
        }
    }

    private fun end() {
        ended = true
        session.close()
        finishCall(call)
        main.postDelayed({ finish() }, CLOSE_DELAY_MS)
    }

    private fun finishCall(done: CallBridge) {
        if (bridge === done) {
            bridge = null
        }
        done.reset()
    }
}

/** CallBridge.dispatch with the call JSON it answers. */
private suspend fun CallBridge.send(type: String, callId: String?, payload: JSONObject?): JSONObject =
    dispatch(type, callId, payload) as JSONObject
