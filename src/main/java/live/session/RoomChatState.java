/*
 * Parses and holds the chat settings of a room: the mode, resource status, whether sending is
 * allowed, a reason, and, for preset chat, a feed position made of generation, cursor and poll
 * delay. The Companion's fromJson is the entry point from a JSON object and fills a default for
 * every missing key. toMap writes the state back under the same snake_case keys, adding the
 * preset_feed block only when it is usable. LiveEnterSession embeds one instance, and
 * LiveSessionPolicy reads only its mode.
 */
package live.session;

import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import org.json.JSONObject;

public final class RoomChatState {
   @NotNull
   public final String mode;
   @NotNull
   public final String resourceStatus;
   public final boolean canSend;
   @NotNull
   public final String reason;
   @NotNull
   public final String generation;
   @NotNull
   public final String cursor;
   /**
    * Defaults to 2000, both in fromJson and in the default-argument constructor, when no value is
    * supplied.
    */
   public final long pollAfterMs;
   @NotNull
   public static final RoomChatState.Companion Companion = new RoomChatState.Companion((DefaultConstructorMarker)null);

   public RoomChatState(@NotNull String mode, @NotNull String resourceStatus, boolean canSend, @NotNull String reason, @NotNull String generation, @NotNull String cursor, long pollAfterMs) {
      super();
      Intrinsics.checkNotNullParameter(mode, "mode");
      Intrinsics.checkNotNullParameter(resourceStatus, "resourceStatus");
      Intrinsics.checkNotNullParameter(reason, "reason");
      Intrinsics.checkNotNullParameter(generation, "generation");
      Intrinsics.checkNotNullParameter(cursor, "cursor");
      this.mode = mode;
      this.resourceStatus = resourceStatus;
      this.canSend = canSend;
      this.reason = reason;
      this.generation = generation;
      this.cursor = cursor;
      this.pollAfterMs = pollAfterMs;
   }

   // Default-argument bridge: generation, cursor and pollAfterMs fall back to their defaults when their bit is set.
   public RoomChatState(String mode, String resourceStatus, boolean canSend, String reason, String generation, String cursor, long pollAfterMs, int mask, DefaultConstructorMarker marker) {
      // Example: mask 112 (16 + 32 + 64) replaces all three values, giving an empty generation and
      // cursor and a 2000 poll delay; mask 16 alone resets only generation.
      this(mode, resourceStatus, canSend, reason, (mask & 16) != 0 ? "" : generation, (mask & 32) != 0 ? "" : cursor, (mask & 64) != 0 ? 2000L : pollAfterMs);
   }

   @NotNull
   public final String getMode() {
      return this.mode;
   }

   @NotNull
   public final Map<String, Object> toMap() {
      // Starts from a mutable map so that preset_feed can be added after the four fields that are
      // always present.
      Map map = MapsKt.mutableMapOf(TuplesKt.to("mode", this.mode), TuplesKt.to("resource_status", this.resourceStatus), TuplesKt.to("can_send", this.canSend), TuplesKt.to("reason", this.reason));
      // A live-mode state, or a preset one with a blank generation or cursor, produces no
      // preset_feed key at all, so readers must treat that key as optional.
      if (Intrinsics.areEqual(this.mode, "preset") && !StringsKt.isBlank(this.generation) && !StringsKt.isBlank(this.cursor)) {
         Map feed = MapsKt.mapOf(TuplesKt.to("generation", this.generation), TuplesKt.to("cursor", this.cursor), TuplesKt.to("poll_after_ms", this.pollAfterMs));
         map.put("preset_feed", feed);
      }

      return map;
   }

   @NotNull
   public String toString() {
      return "RoomChatState(mode=" + this.mode + ", resourceStatus=" + this.resourceStatus + ", canSend=" + this.canSend + ", reason=" + this.reason + ", generation=" + this.generation + ", cursor=" + this.cursor + ", pollAfterMs=" + this.pollAfterMs + ")";
   }

   public int hashCode() {
      int result = this.mode.hashCode();
      result = result * 31 + this.resourceStatus.hashCode();
      result = result * 31 + Boolean.hashCode(this.canSend);
      result = result * 31 + this.reason.hashCode();
      result = result * 31 + this.generation.hashCode();
      result = result * 31 + this.cursor.hashCode();
      return result * 31 + Long.hashCode(this.pollAfterMs);
   }

   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RoomChatState)) {
         return false;
      } else {
         RoomChatState that = (RoomChatState)other;
         if (!Intrinsics.areEqual(this.mode, that.mode)) {
            return false;
         } else if (!Intrinsics.areEqual(this.resourceStatus, that.resourceStatus)) {
            return false;
         } else if (this.canSend != that.canSend) {
            return false;
         } else if (!Intrinsics.areEqual(this.reason, that.reason)) {
            return false;
         } else if (!Intrinsics.areEqual(this.generation, that.generation)) {
            return false;
         } else if (!Intrinsics.areEqual(this.cursor, that.cursor)) {
            return false;
         } else {
            return this.pollAfterMs == that.pollAfterMs;
         }
      }
   }

   public static final class Companion {
      public Companion() {
         super();
      }

      @Nullable
      public final RoomChatState fromJson(@Nullable JSONObject json) {
         // Declared up front so it stays null when there is no preset_feed object; the later
         // fallback turns that into an empty cursor.
         String cursorValue = null;
         if (json == null) {
            return null;
         } else {
            JSONObject presetFeed = json.optJSONObject("preset_feed");
            // Only "live" is taken as is; any other mode falls back to "preset".
            String modeValue = json.optString("mode");
            if (!Intrinsics.areEqual(modeValue, "live")) {
               modeValue = null;
            }

            String mode = modeValue == null ? "preset" : modeValue;
            // A missing resource_status becomes "unknown", while a missing reason becomes the
            // empty string that optString returns for an absent key.
            String resourceStatus = json.optString("resource_status", "unknown");
            Intrinsics.checkNotNullExpressionValue(resourceStatus, "optString(...)");
            // When can_send is absent, it defaults to whether the raw mode is "live", so a live
            // chat can send and any other mode cannot unless the JSON says so.
            boolean canSend = json.optBoolean("can_send", Intrinsics.areEqual(json.optString("mode"), "live"));
            String reason = json.optString("reason");
            Intrinsics.checkNotNullExpressionValue(reason, "optString(...)");
            String generationValue;
            if (presetFeed != null) {
               generationValue = presetFeed.optString("generation");
            } else {
               generationValue = null;
            }

            // Generation and cursor fall back to empty only when preset_feed is missing; when it
            // is present, optString already supplies empty text for an absent key.
            String generation = generationValue == null ? "" : generationValue;
            if (presetFeed != null) {
               cursorValue = presetFeed.optString("cursor");
            }

            String cursor = cursorValue == null ? "" : cursorValue;
            // An absent poll_after_ms, or no preset_feed at all, yields 2000.
            long pollAfterMs = presetFeed != null ? presetFeed.optLong("poll_after_ms", 2000L) : 2000L;
            return new RoomChatState(mode, resourceStatus, canSend, reason, generation, cursor, pollAfterMs);
         }
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
