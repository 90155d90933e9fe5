/*
 * Remembers the last room id and generation it saw; recordRoom returns true only when the pair
 * differs from the stored one.
 */
package app.chat;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class RoomTracker {
    public String roomId;
    public Long generation;

    public final synchronized boolean recordRoom(String roomId, long generation) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        // On the first call both fields are null, so any pair counts as new and is stored.
        if (!Intrinsics.areEqual(roomId, this.roomId) || !Objects.equals(Long.valueOf(generation), this.generation)) {
            this.roomId = roomId;
            this.generation = Long.valueOf(generation);
            return true;
        }
        return false;
    }
}
