/*
 * Value type for a reveal timeline: one offset per message, plus the time at which the reveal as a
 * whole is complete. Two schedules are equal when both the offsets and the completion delay match.
 */
package app.chat;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RoomHistoryRevealSchedule {
    /**
     * Each entry is measured from the start of the reveal, not from the previous message, so [0,
     * 100, 600] shows the third message at 600 ms.
     */
    public final List messageDelaysMs;
    /**
     * When built by buildRevealSchedule, it lies one more step past the last offset, for example
     * 1100 after a last offset of 600.
     */
    public final long completionDelayMs;

    public RoomHistoryRevealSchedule(List messageDelaysMs, long completionDelayMs) {
        Intrinsics.checkNotNullParameter(messageDelaysMs, "messageDelaysMs");
        this.messageDelaysMs = messageDelaysMs;
        this.completionDelayMs = completionDelayMs;
    }

    public final long getCompletionDelayMs() {
        return this.completionDelayMs;
    }

    public final List getMessageDelaysMs() {
        return this.messageDelaysMs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RoomHistoryRevealSchedule)) {
            return false;
        }
        RoomHistoryRevealSchedule other = (RoomHistoryRevealSchedule) o;
        if (!Intrinsics.areEqual(this.messageDelaysMs, other.messageDelaysMs)) {
            return false;
        }
        return this.completionDelayMs == other.completionDelayMs;
    }

    public int hashCode() {
        // Combines the same two fields that equals compares, so equal schedules hash alike.
        return this.messageDelaysMs.hashCode() * 31 + Long.hashCode(this.completionDelayMs);
    }

    public String toString() {
        return "RoomHistoryRevealSchedule(messageDelaysMs=" + this.messageDelaysMs + ", completionDelayMs=" + this.completionDelayMs + ")";
    }
}
