/*
 * Reports whether a request to enter a room duplicates the room that is already active.
 */
package live.session;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RoomEntryPolicy {
   public static final boolean isRoomEntryBlocked(@Nullable String activeRoomId, @NotNull String targetRoomId, boolean isLocked, @Nullable String pendingRoomId) {
      Intrinsics.checkNotNullParameter(targetRoomId, "targetRoomId");
      // Example: active "a", target "a", unlocked, pending null gives true; a lock, a pending "a"
      // or a null active room gives false.
      return Intrinsics.areEqual(activeRoomId, targetRoomId) && !isLocked && !Intrinsics.areEqual(pendingRoomId, targetRoomId);
   }
}
