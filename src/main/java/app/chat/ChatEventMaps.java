/*
 * Builds the flat maps that describe chat events for listeners.
 */
package app.chat;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class ChatEventMaps {
    /**
     * Returns null when the event name is blank, so callers must handle a missing
     * map. Unlike the other strings, accountUserId and channelId are not checked and can be stored
     * as null.
     */
    public static final Map buildEventParams(String event, Map params, String messageId, String chatType, String fromUserId, String toUserId, String accountUserId, long createdAt, boolean isHistory, String channelId) {
        Intrinsics.checkNotNullParameter(event, "event");
        Intrinsics.checkNotNullParameter(params, "params");
        Intrinsics.checkNotNullParameter(messageId, "messageId");
        Intrinsics.checkNotNullParameter(chatType, "chatType");
        Intrinsics.checkNotNullParameter(fromUserId, "fromUserId");
        Intrinsics.checkNotNullParameter(toUserId, "toUserId");
        if (StringsKt.isBlank(event)) {
            return null;
        }
        // params is copied into a new LinkedHashMap, so later changes to the caller's map do not
        // alter the event and the entry order is kept. isMine is derived by comparing fromUserId
        // with accountUserId.
        return MapsKt.mapOf(new Pair[]{TuplesKt.to("customEvent", event), TuplesKt.to("customExts", new LinkedHashMap<>(params)), TuplesKt.to("messageId", messageId), TuplesKt.to("chatType", chatType), TuplesKt.to("fromUserId", fromUserId), TuplesKt.to("toUserId", toUserId), TuplesKt.to("accountUserId", accountUserId), TuplesKt.to("createdAt", Long.valueOf(createdAt)), TuplesKt.to("isMine", Boolean.valueOf(Intrinsics.areEqual(fromUserId, accountUserId))), TuplesKt.to("isHistory", Boolean.valueOf(isHistory)), TuplesKt.to("channelId", channelId)});
    }

    /**
     * Decides a toast purely from the "type" entry compared with "toast"; no other key is
     * consulted.
     */
    public static final boolean isToast(Map params) {
        Intrinsics.checkNotNullParameter(params, "params");
        return Intrinsics.areEqual(params.get("type"), "toast");
    }
}
