/*
 * Validation and shaping helpers for call JSON from the server. They check call id, status and
 * kind, keep a fixed set of fields, parse the media user id, and choose the hang-up action for a
 * status. Invalid data raises IllegalArgumentException with a user-facing message.
 */
package app.call;

import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallPayloads {
    public static final CallPayloads INSTANCE = new CallPayloads();
    /**
     * These four are the end states accepted here, and "failed" is not among them.
     */
    public static final Set<String> terminalStates = SetsKt.setOf(new String[]{"ended", "rejected", "timeout", "cancelled"});
    // every status a call may report, terminal or not
    public static final Set<String> validStates = SetsKt.plus(terminalStates,
            SetsKt.setOf(new String[]{"ringing", "connecting", "active"}));

    public final Set<String> getTerminalStates() {
        return terminalStates;
    }

    public final boolean isValidCallId(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Only a positive decimal with no leading zero and no sign passes, so "0", "007" and "-5"
        // fail. There is no length limit.
        return new Regex("[1-9][0-9]*").matches(value);
    }

    public final JSONObject validateCall(JSONObject data, String expectedCallId) {
        Intrinsics.checkNotNullParameter(data, "data");
        // optString returns "" for a missing key, which the regex rejects.
        String callId = data.optString("call_id");
        Intrinsics.checkNotNull(callId);
        // A null expectedCallId skips the comparison, so any well-formed id passes.
        if (!isValidCallId(callId)
                || (expectedCallId != null && !Intrinsics.areEqual(expectedCallId, callId))) {
            throw new IllegalArgumentException("通话编号不匹配");
        }
        if (!validStates.contains(data.optString("status"))) {
            throw new IllegalArgumentException("通话状态无效");
        }
        if (!SetsKt.setOf(new String[]{"voice", "video"}).contains(data.optString("kind"))) {
            throw new IllegalArgumentException("通话类型无效");
        }
        // Returns the same object it was given, unchanged, after the id, status and kind checks,
        // which run in that order.
        return data;
    }

    public final JSONObject filterFields(JSONObject data) throws JSONException {
        Intrinsics.checkNotNullParameter(data, "data");
        // Only these keys are copied. Anything else, including rtc_uid, is dropped, and keys that
        // are missing are simply left out of the result.
        Iterable<String> keys = CollectionsKt.listOf(new String[]{"call_id", "kind", "status", "peer_nickname",
                "peer_avatar", "peer_level", "price_per_min", "started_at", "duration_sec", "call_diamonds", "gift_diamonds",
                "rated", "ring_left_sec", "reconnect_left_sec", "balance_warning", "end_reason"});
        JSONObject out = new JSONObject();
        for (String key : keys) {
            if (data.has(key)) out.put(key, data.get(key));
        }
        return out;
    }

    public final int parseRtcUid(JSONObject data) {
        Intrinsics.checkNotNullParameter(data, "data");
        String raw = data.optString("rtc_uid");
        Intrinsics.checkNotNullExpressionValue(raw, "optString(...)");
        // Missing or non-numeric text, or text too large for a long, becomes 0 and so fails the
        // range check.
        Long valueOrNull = StringsKt.toLongOrNull(raw);
        long value = valueOrNull != null ? valueOrNull.longValue() : 0;
        // the uid must be a positive unsigned 32-bit value
        if (1 > value || value >= 4294967296L) {
            throw new IllegalArgumentException("音视频用户编号无效");
        }
        // The range is 1 to 4294967295. Values above Integer.MAX_VALUE wrap to negatives, so
        // 4294967295 returns -1 as the same 32-bit pattern.
        return (int) value;
    }

    public final String mapStatusToAction(String status) {
        Intrinsics.checkNotNullParameter(status, "status");
        // Only "ringing" gives "cancel", and every other status, including unknown ones, gives
        // "hangup".
        return Intrinsics.areEqual(status, "ringing") ? "cancel" : "hangup";
    }
}
