/*
 * Records three on/off room features, chat, gift and share, with shared NONE and ALL instances for
 * the all-off and all-on cases. The static getters and the Companion's getters return those same
 * two objects, and toMap exports the flags under their field names. equals and hashCode compare by
 * flag value, so a fresh instance with all flags false equals NONE.
 */
package live.session;

import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LiveRoomCapabilities {
   public final boolean chat;
   public final boolean gift;
   public final boolean share;
   @NotNull
   public static final LiveRoomCapabilities.Companion Companion = new LiveRoomCapabilities.Companion((DefaultConstructorMarker)null);
   @NotNull
   public static final LiveRoomCapabilities NONE = new LiveRoomCapabilities(false, false, false);
   @NotNull
   public static final LiveRoomCapabilities ALL = new LiveRoomCapabilities(true, true, true);

   public LiveRoomCapabilities(boolean chat, boolean gift, boolean share) {
      super();
      this.chat = chat;
      this.gift = gift;
      this.share = share;
   }

   @NotNull
   public static final LiveRoomCapabilities getNone() {
      return NONE;
   }

   @NotNull
   public static final LiveRoomCapabilities getAll() {
      return ALL;
   }

   @NotNull
   public final Map<String, Object> toMap() {
      return MapsKt.mapOf(TuplesKt.to("chat", this.chat), TuplesKt.to("gift", this.gift), TuplesKt.to("share", this.share));
   }

   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LiveRoomCapabilities)) {
         return false;
      } else {
         LiveRoomCapabilities that = (LiveRoomCapabilities)other;
         if (this.chat != that.chat) {
            return false;
         } else if (this.gift != that.gift) {
            return false;
         } else {
            return this.share == that.share;
         }
      }
   }

   public int hashCode() {
      // Combines the three flags in field order with the multiply-by-31 step, matching the fields
      // that equals checks, so equal capability sets hash alike.
      int result = Boolean.hashCode(this.chat);
      result = result * 31 + Boolean.hashCode(this.gift);
      return result * 31 + Boolean.hashCode(this.share);
   }

   @NotNull
   public String toString() {
      return "LiveRoomCapabilities(chat=" + this.chat + ", gift=" + this.gift + ", share=" + this.share + ")";
   }

   public static final class Companion {
      public Companion() {
         super();
      }

      @NotNull
      public final LiveRoomCapabilities getNone() {
         // Delegates to the class-level getter, so Companion.getNone() and getNone() hand back the
         // same NONE object rather than a new one.
         return LiveRoomCapabilities.getNone();
      }

      @NotNull
      public final LiveRoomCapabilities getAll() {
         return LiveRoomCapabilities.getAll();
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
