/*
 * The access a viewer has to live playback: the access mode ("free", or a paid mode such as
 * "ticket" or "vip") and whether the viewer is entitled to it. A room session carries the room's
 * own, and the page sets the global one; playback is allowed in free mode or with the entitlement.
 * Compared by value, so setting an equal access again changes nothing.
 */
package live.session;

import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LiveAccess {
   @NotNull
   public final String accessMode;
   public final boolean entitled;

   public LiveAccess(@NotNull String accessMode, boolean entitled) {
      super();
      Intrinsics.checkNotNullParameter(accessMode, "accessMode");
      this.accessMode = accessMode;
      this.entitled = entitled;
   }

   public final boolean allowed() {
      return Intrinsics.areEqual(this.accessMode, "free") || this.entitled;
   }

   @NotNull
   public final Map<String, Object> toMap() {
      return MapsKt.mapOf(TuplesKt.to("accessMode", this.accessMode), TuplesKt.to("entitled", this.entitled), TuplesKt.to("allowed", this.allowed()));
   }

   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LiveAccess)) {
         return false;
      } else {
         LiveAccess that = (LiveAccess)other;
         return Intrinsics.areEqual(this.accessMode, that.accessMode) && this.entitled == that.entitled;
      }
   }

   public int hashCode() {
      return this.accessMode.hashCode() * 31 + Boolean.hashCode(this.entitled);
   }

   @NotNull
   public String toString() {
      return "LiveAccess(accessMode=" + this.accessMode + ", entitled=" + this.entitled + ")";
   }
}
