/*
 * Plans the replay of a room's history. It picks the public chat messages to show and keeps every
 * entry message, then builds cumulative delays for revealing the chats one at a time. It also
 * builds the map for the event that marks the history as complete.
 */
package app.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public abstract class HistoryReplayPlanner {
    public static final Map buildHistoryCompleteEvent(String imChannelId, long generation, int historyChatCount) {
        Intrinsics.checkNotNullParameter(imChannelId, "imChannelId");
        int displayCount = RangesKt.coerceAtLeast(historyChatCount, 0);
        // Includes the generation, so replaying the same channel under a new generation gives a
        // distinct id, for example "history-complete:abc:3".
        String messageId = "history-complete:" + imChannelId + ":" + generation;
        // The count is written under both a camelCase key and a snake_case key, with the same
        // value.
        return MapsKt.mapOf(TuplesKt.to("customEvent", "history_complete"),
                TuplesKt.to("type", "history_complete"),
                TuplesKt.to("channelId", imChannelId),
                TuplesKt.to("messageId", messageId),
                TuplesKt.to("roomGeneration", Long.valueOf(generation)),
                TuplesKt.to("historyChatCount", Integer.valueOf(displayCount)),
                TuplesKt.to("history_chat_count", Integer.valueOf(displayCount)),
                TuplesKt.to("isHistory", Boolean.TRUE));
    }

    /**
     * Offsets are cumulative. For 3 messages the loop gives [0, 100, 600], and completion is 600 +
     * messageDelayMs(3) = 1100; for 1 message it gives [0] with completion 100.
     */
    public static final RoomHistoryRevealSchedule buildRevealSchedule(int visibleCount) {
        int messageCount = RangesKt.coerceAtLeast(visibleCount, 0);
        if (messageCount == 0) {
            // A zero count gives no offsets and a completion delay of 0.
            return new RoomHistoryRevealSchedule(CollectionsKt.emptyList(), 0L);
        }
        List messageDelaysMs = new ArrayList(messageCount);
        int i = 0;
        long currentDelayMs = 0;
        while (i < messageCount) {
            if (i > 0) {
                currentDelayMs += messageDelayMs(i);
            }
            messageDelaysMs.add(Long.valueOf(currentDelayMs));
            i++;
        }
        return new RoomHistoryRevealSchedule(messageDelaysMs, currentDelayMs + messageDelayMs(messageCount));
    }

    /**
     * The gap before the message at this index: 100 ms for index 1 and 500 ms for every other
     * index.
     */
    public static final long messageDelayMs(int messageNumber) {
        return messageNumber == 1 ? 100 : 500;
    }

    /**
     * True only when sessionActive is set, shownCount is below revealSessionIdExpected and
     * revealSessionId is below superseded.
     */
    public static final boolean shouldReveal(int shownCount, int revealSessionId, boolean sessionActive, int revealSessionIdExpected, int superseded) {
        return sessionActive && shownCount < revealSessionIdExpected && revealSessionId < superseded;
    }

    /**
     * Both filters walk the same sorted list, so each keeps the input order, and one message can
     * land in both lists. Only the chats are passed through the limit, and the schedule is sized
     * from the resulting chats list, so every returned chat has one delay.
     */
    public static final RoomHistoryReplayPlan planReplay(List sortedMessages, int limit, Function1 isEntry, Function1 isPublicChat) {
        Intrinsics.checkNotNullParameter(sortedMessages, "sortedMessages");
        Intrinsics.checkNotNullParameter(isEntry, "isEntry");
        Intrinsics.checkNotNullParameter(isPublicChat, "isPublicChat");
        List publicChats = new ArrayList<>();
        for (Object element : sortedMessages) {
            if ((Boolean) isPublicChat.invoke(element)) {
                publicChats.add(element);
            }
        }
        List chats = CollectionsKt.takeLast(publicChats, limit);
        List entries = new ArrayList<>();
        for (Object element : sortedMessages) {
            if ((Boolean) isEntry.invoke(element)) {
                entries.add(element);
            }
        }
        return new RoomHistoryReplayPlan(entries, chats, buildRevealSchedule(chats.size()));
    }
}
