/*
 * Decides whether the flow for a target room may proceed, based on what has been loaded.
 */
package live.session;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RoomFlowPolicy {
   public static final boolean isRoomFlowReady(boolean cached, @NotNull String targetRoomId, @Nullable String currentRoomId, boolean hasSession, boolean hasAccess, boolean hasFeed) {
      Intrinsics.checkNotNullParameter(targetRoomId, "targetRoomId");
      if (!Intrinsics.areEqual(currentRoomId, targetRoomId)) {
         return false;
      } else if (!hasSession && !hasAccess && !hasFeed) {
         return false;
      } else {
         // Once the room matches, a feed alone is enough only if cached is true, while a session
         // or access alone always suffices; a null currentRoomId fails the first check.
         return cached || hasSession || hasAccess;
      }
   }
}
