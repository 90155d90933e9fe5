/*
 * Classifies incoming message maps as one-to-one call events and digs out their call id from
 * several possible places. The call id search falls back step by step and ends in an empty string
 * when nothing is found.
 */
package app.call;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Map;

import org.json.JSONObject;

public final class CallEvents {
    public static final CallEvents INSTANCE = new CallEvents();

    /**
     * One-to-one call events belong to the native call screen, which gets every event; they are
     * kept from the page.
     */
    public static boolean isInternal(Map<?, ?> data) {
        return INSTANCE.isOneVOneCall(data);
    }

    public boolean isOneVOneCall(Map<?, ?> data) {
        Intrinsics.checkNotNullParameter(data, "data");
        // A non-blank call id anywhere extractCallId looks is enough on its own, whatever
        // customEvent says.
        if (!StringsKt.isBlank(extractCallId(data))) {
            return true;
        }
        Object raw = data.get("customEvent");
        String type = raw != null ? raw.toString() : null;
        // The prefix test is case-sensitive, so "ONEVONE_x" does not count.
        return type != null && StringsKt.startsWith(type, "onevone_", false);
    }

    /**
     * Looks in this order: top-level call_id, then customExts.call_id, then call_id inside the
     * JSON text in customExts.payload. It returns "" when nothing is found, never null.
     */
    public String extractCallId(Map<?, ?> data) {
        Intrinsics.checkNotNullParameter(data, "data");
        Object raw = data.get("call_id");
        String callId = raw != null ? raw.toString() : null;
        if (callId != null) {
            if (StringsKt.isBlank(callId)) {
                callId = null;
            }
            if (callId != null) {
                return callId;
            }
        }
        Map<?, ?> exts = null;
        Object extsRaw = data.get("customExts");
        if (extsRaw instanceof Map) {
            exts = (Map<?, ?>) extsRaw;
        }
        // A customExts value that is not a Map is treated the same as a missing one.
        if (exts == null) {
            return "";
        }
        Object nestedRaw = exts.get("call_id");
        String nestedCallId = nestedRaw != null ? nestedRaw.toString() : null;
        if (nestedCallId != null) {
            if (StringsKt.isBlank(nestedCallId)) {
                nestedCallId = null;
            }
            if (nestedCallId != null) {
                return nestedCallId;
            }
        }
        Object payloadRaw = exts.get("payload");
        String payload = payloadRaw != null ? payloadRaw.toString() : null;
        String parsed;
        try {
            // A missing payload is parsed as "", which org.json rejects, so it ends in the catch.
            // A valid payload without call_id gives "" from optString, and the value found there
            // is not checked for blankness.
            parsed = new JSONObject(payload != null ? payload : "").optString("call_id");
        } catch (Throwable e) {
            // a malformed payload yields an empty id
            parsed = "";
        }
        return parsed;
    }
}
