/*
 * Contract for a call connection: state queries, reset, and dispatch, which is a Kotlin suspend
 * function seen through its Continuation parameter.
 */
package app.call;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

public interface CallBridge {
    boolean isConnected();

    String getState();

    String getCallId();

    Object dispatch(String type, String callId, JSONObject payload,
            Continuation<? super Object> continuation);

    void reset();
}
