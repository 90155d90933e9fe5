/*
 * Holds the outcome of a replay plan: the entry messages, the chat messages to reveal and their
 * reveal schedule. It is a value type whose equality, hash and text form cover all three fields.
 * The lists are stored as passed, without copying, so changes the caller later makes to them show
 * through.
 */
package app.chat;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RoomHistoryReplayPlan {
    /**
     * Every message the entry test accepted, in input order, with no limit applied.
     */
    public final List entries;
    /**
     * When built by planReplay, its size equals the number of offsets in the schedule.
     */
    public final List chats;
    public final RoomHistoryRevealSchedule schedule;

    public RoomHistoryReplayPlan(List entries, List chats, RoomHistoryRevealSchedule schedule) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        Intrinsics.checkNotNullParameter(chats, "chats");
        Intrinsics.checkNotNullParameter(schedule, "schedule");
        this.entries = entries;
        this.chats = chats;
        this.schedule = schedule;
    }

    public final List getChats() {
        return this.chats;
    }

    public final List getEntries() {
        return this.entries;
    }

    public final RoomHistoryRevealSchedule getSchedule() {
        return this.schedule;
    }

    /**
     * Fields are compared in the same order that hashCode combines them, which keeps equal plans
     * at equal hashes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RoomHistoryReplayPlan)) {
            return false;
        }
        RoomHistoryReplayPlan other = (RoomHistoryReplayPlan) o;
        if (!Intrinsics.areEqual(this.entries, other.entries)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.chats, other.chats)) {
            return false;
        }
        return Intrinsics.areEqual(this.schedule, other.schedule);
    }

    public int hashCode() {
        return (this.entries.hashCode() * 31 + this.chats.hashCode()) * 31 + this.schedule.hashCode();
    }

    public String toString() {
        return "RoomHistoryReplayPlan(entries=" + this.entries + ", chats=" + this.chats + ", schedule=" + this.schedule + ")";
    }
}
