/*
 * Builds the flat maps that describe chat events for listeners.
 */
package app.chat;

import H6.y_2;

import java.util.LinkedHashMap;
import java.util.Map;

import l6.j_2;
import l6.o_2;

import z6.l_2;

public abstract class ChatEventMaps {
    /**
     * Returns null when the y_2.Z test on the event name holds, so callers must handle a missing
     * map. Unlike the other strings, accountUserId and channelId are not checked and can be stored
     * as null.
     */
    public static final Map buildEventParams(String event, Map params, String messageId, String chatType, String fromUserId, String toUserId, String accountUserId, long createdAt, boolean isHistory, String channelId) {
        l_2.f(event, "event");
        l_2.f(params, "params");
        l_2.f(messageId, "messageId");
        l_2.f(chatType, "chatType");
        l_2.f(fromUserId, "fromUserId");
        l_2.f(toUserId, "toUserId");
        if (y_2.Z(event)) {
            return null;
        }
        // params is copied into a new LinkedHashMap, so later changes to the caller's map do not
        // alter the event and the entry order is kept. isMine is derived by comparing fromUserId
        // with accountUserId.
        return m6.F_2.f(new j_2[]{o_2.a("customEvent", event), o_2.a("customExts", new LinkedHashMap<>(params)), o_2.a("messageId", messageId), o_2.a("chatType", chatType), o_2.a("fromUserId", fromUserId), o_2.a("toUserId", toUserId), o_2.a("accountUserId", accountUserId), o_2.a("createdAt", Long.valueOf(createdAt)), o_2.a("isMine", Boolean.valueOf(l_2.a(fromUserId, accountUserId))), o_2.a("isHistory", Boolean.valueOf(isHistory)), o_2.a("channelId", channelId)});
    }

    /**
     * Decides a toast purely from the "type" entry compared with "toast"; no other key is
     * consulted.
     */
    public static final boolean isToast(Map params) {
        l_2.f(params, "params");
        return l_2.a(params.get("type"), "toast");
    }
}
