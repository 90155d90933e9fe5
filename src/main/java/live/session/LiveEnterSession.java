/*
 * Holds the immutable result of entering a live room: room and session ids, RTC channel
 * credentials, IM credentials with expiry, an optional chat state, online count, playback session
 * id and the resolved access. Every field is final and set once by the constructor, so changing a
 * value means building a new instance through copy or copy$default. toMap flattens the session,
 * including the nested chat and access maps, into string-keyed values. LiveSessionPolicy reads the
 * chat mode and IM fields from it to decide readiness, and equals, hashCode and toString cover all
 * seventeen fields.
 */
package live.session;

import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LiveEnterSession {
   @NotNull
   public final String roomId;
   public final long sessionId;
   @NotNull
   public final String rtcChannel;
   @NotNull
   public final String rtcToken;
   /**
    * Exported by toMap under the key "uid", not "rtcUid", so anything reading that map must use
    * the shorter name.
    */
   public final int rtcUid;
   public final int hostUid;
   @NotNull
   public final String imChannel;
   @NotNull
   public final String imAppKey;
   @NotNull
   public final String imUserId;
   @NotNull
   public final String imToken;
   /**
    * Stored exactly as received; no code in this class compares it with the current time.
    */
   public final long imExpireAt;
   /**
    * May be null; LiveSessionPolicy treats a null chat as ready without looking at the IM fields,
    * and toMap then writes a null value under "chat".
    */
   @Nullable
   public final RoomChatState chat;
   public final long tokenExpireAt;
   public final int onlineCount;
   public final long playbackSessionId;
   @NotNull
   public final LiveAccess liveAccess;
   /**
    * Stored independently of liveAccess; the constructor does not check that the two agree, and
    * both are exported and compared separately.
    */
   public final boolean liveAccessResolved;

   public LiveEnterSession(@NotNull String roomId, long sessionId, @NotNull String rtcChannel, @NotNull String rtcToken, int rtcUid, int hostUid, @NotNull String imChannel, @NotNull String imAppKey, @NotNull String imUserId, @NotNull String imToken, long imExpireAt, @Nullable RoomChatState chat, long tokenExpireAt, int onlineCount, long playbackSessionId, @NotNull LiveAccess liveAccess, boolean liveAccessResolved) {
      super();
      // Each non-null reference parameter is checked before any field is assigned, so a null
      // throws and no partly filled instance escapes; chat is the only reference left unchecked
      // because it may be null.
      Intrinsics.checkNotNullParameter(roomId, "roomId");
      Intrinsics.checkNotNullParameter(rtcChannel, "rtcChannel");
      Intrinsics.checkNotNullParameter(rtcToken, "rtcToken");
      Intrinsics.checkNotNullParameter(imChannel, "imChannel");
      Intrinsics.checkNotNullParameter(imAppKey, "imAppKey");
      Intrinsics.checkNotNullParameter(imUserId, "imUserId");
      Intrinsics.checkNotNullParameter(imToken, "imToken");
      Intrinsics.checkNotNullParameter(liveAccess, "liveAccess");
      this.roomId = roomId;
      this.sessionId = sessionId;
      this.rtcChannel = rtcChannel;
      this.rtcToken = rtcToken;
      this.rtcUid = rtcUid;
      this.hostUid = hostUid;
      this.imChannel = imChannel;
      this.imAppKey = imAppKey;
      this.imUserId = imUserId;
      this.imToken = imToken;
      this.imExpireAt = imExpireAt;
      this.chat = chat;
      this.tokenExpireAt = tokenExpireAt;
      this.onlineCount = onlineCount;
      this.playbackSessionId = playbackSessionId;
      this.liveAccess = liveAccess;
      this.liveAccessResolved = liveAccessResolved;
   }

   @NotNull
   public final String getRoomId() {
      return this.roomId;
   }

   public final long getSessionId() {
      return this.sessionId;
   }

   @NotNull
   public final String getRtcChannel() {
      return this.rtcChannel;
   }

   @NotNull
   public final String getRtcToken() {
      return this.rtcToken;
   }

   public final int getRtcUid() {
      return this.rtcUid;
   }

   public final int getHostUid() {
      return this.hostUid;
   }

   @NotNull
   public final String getImChannel() {
      return this.imChannel;
   }

   @NotNull
   public final String getImAppKey() {
      return this.imAppKey;
   }

   @NotNull
   public final String getImUserId() {
      return this.imUserId;
   }

   @NotNull
   public final String getImToken() {
      return this.imToken;
   }

   public final long getImExpireAt() {
      return this.imExpireAt;
   }

   @Nullable
   public final RoomChatState getChat() {
      return this.chat;
   }

   public final long getTokenExpireAt() {
      return this.tokenExpireAt;
   }

   public final int getOnlineCount() {
      return this.onlineCount;
   }

   public final long getPlaybackSessionId() {
      return this.playbackSessionId;
   }

   @NotNull
   public final LiveAccess getLiveAccess() {
      return this.liveAccess;
   }

   public final boolean getLiveAccessResolved() {
      return this.liveAccessResolved;
   }

   @NotNull
   public final Map<String, Object> toMap() {
      // Builds a map with one entry per field, in declaration order. chat and liveAccess are
      // replaced by their own toMap output, so the result holds only maps and plain values, and a
      // null chat stays as a null entry rather than being left out. Numeric fields are boxed, so
      // sessionId arrives as a Long and rtcUid as an Integer under "uid".
      return MapsKt.mapOf(TuplesKt.to("roomId", this.roomId), TuplesKt.to("sessionId", this.sessionId), TuplesKt.to("rtcChannel", this.rtcChannel), TuplesKt.to("rtcToken", this.rtcToken), TuplesKt.to("uid", this.rtcUid), TuplesKt.to("hostUid", this.hostUid), TuplesKt.to("imChannel", this.imChannel), TuplesKt.to("imAppKey", this.imAppKey), TuplesKt.to("imUserId", this.imUserId), TuplesKt.to("imToken", this.imToken), TuplesKt.to("imExpireAt", this.imExpireAt), TuplesKt.to("chat", this.chat != null ? this.chat.toMap() : null), TuplesKt.to("tokenExpireAt", this.tokenExpireAt), TuplesKt.to("onlineCount", this.onlineCount), TuplesKt.to("playbackSessionId", this.playbackSessionId), TuplesKt.to("liveAccess", this.liveAccess.toMap()), TuplesKt.to("liveAccessResolved", this.liveAccessResolved));
   }

   @NotNull
   public final LiveEnterSession copy(@NotNull String roomId, long sessionId, @NotNull String rtcChannel, @NotNull String rtcToken, int rtcUid, int hostUid, @NotNull String imChannel, @NotNull String imAppKey, @NotNull String imUserId, @NotNull String imToken, long imExpireAt, @Nullable RoomChatState chat, long tokenExpireAt, int onlineCount, long playbackSessionId, @NotNull LiveAccess liveAccess, boolean liveAccessResolved) {
      // Checks the same parameters as the constructor before delegating to it; the receiver is
      // never read or changed, so every value of the new instance comes from the arguments.
      Intrinsics.checkNotNullParameter(roomId, "roomId");
      Intrinsics.checkNotNullParameter(rtcChannel, "rtcChannel");
      Intrinsics.checkNotNullParameter(rtcToken, "rtcToken");
      Intrinsics.checkNotNullParameter(imChannel, "imChannel");
      Intrinsics.checkNotNullParameter(imAppKey, "imAppKey");
      Intrinsics.checkNotNullParameter(imUserId, "imUserId");
      Intrinsics.checkNotNullParameter(imToken, "imToken");
      Intrinsics.checkNotNullParameter(liveAccess, "liveAccess");
      return new LiveEnterSession(roomId, sessionId, rtcChannel, rtcToken, rtcUid, hostUid, imChannel, imAppKey, imUserId, imToken, imExpireAt, chat, tokenExpireAt, onlineCount, playbackSessionId, liveAccess, liveAccessResolved);
   }

   // Default-argument bridge: every bit set in mask takes the value from the given session.
   public static LiveEnterSession copy$default(LiveEnterSession session, String roomId, long sessionId, String rtcChannel, String rtcToken, int rtcUid, int hostUid, String imChannel, String imAppKey, String imUserId, String imToken, long imExpireAt, RoomChatState chat, long tokenExpireAt, int onlineCount, long playbackSessionId, LiveAccess liveAccess, boolean liveAccessResolved, int mask, Object marker) {
      // Example: to change only onlineCount, a caller sets every bit except 8192, that is 131071 -
      // 8192 = 122879, and the other sixteen values are read from session. Bits above 65536 are
      // ignored, and marker is never read.
      if ((mask & 1) != 0) {
         roomId = session.roomId;
      }

      if ((mask & 2) != 0) {
         sessionId = session.sessionId;
      }

      if ((mask & 4) != 0) {
         rtcChannel = session.rtcChannel;
      }

      if ((mask & 8) != 0) {
         rtcToken = session.rtcToken;
      }

      if ((mask & 16) != 0) {
         rtcUid = session.rtcUid;
      }

      if ((mask & 32) != 0) {
         hostUid = session.hostUid;
      }

      if ((mask & 64) != 0) {
         imChannel = session.imChannel;
      }

      if ((mask & 128) != 0) {
         imAppKey = session.imAppKey;
      }

      if ((mask & 256) != 0) {
         imUserId = session.imUserId;
      }

      if ((mask & 512) != 0) {
         imToken = session.imToken;
      }

      if ((mask & 1024) != 0) {
         imExpireAt = session.imExpireAt;
      }

      if ((mask & 2048) != 0) {
         chat = session.chat;
      }

      if ((mask & 4096) != 0) {
         tokenExpireAt = session.tokenExpireAt;
      }

      if ((mask & 8192) != 0) {
         onlineCount = session.onlineCount;
      }

      if ((mask & 16384) != 0) {
         playbackSessionId = session.playbackSessionId;
      }

      if ((mask & 32768) != 0) {
         liveAccess = session.liveAccess;
      }

      if ((mask & 65536) != 0) {
         liveAccessResolved = session.liveAccessResolved;
      }

      // Placeholder arguments for masked-in fields have already been replaced here, so copy's null
      // checks only reject a null that was passed with its bit clear.
      return session.copy(roomId, sessionId, rtcChannel, rtcToken, rtcUid, hostUid, imChannel, imAppKey, imUserId, imToken, imExpireAt, chat, tokenExpireAt, onlineCount, playbackSessionId, liveAccess, liveAccessResolved);
   }

   @NotNull
   public String toString() {
      // Lists every field in declaration order, with chat printed through its own toString or as
      // "null".
      return "LiveEnterSession(roomId=" + this.roomId + ", sessionId=" + this.sessionId + ", rtcChannel=" + this.rtcChannel + ", rtcToken=" + this.rtcToken + ", rtcUid=" + this.rtcUid + ", hostUid=" + this.hostUid + ", imChannel=" + this.imChannel + ", imAppKey=" + this.imAppKey + ", imUserId=" + this.imUserId + ", imToken=" + this.imToken + ", imExpireAt=" + this.imExpireAt + ", chat=" + this.chat + ", tokenExpireAt=" + this.tokenExpireAt + ", onlineCount=" + this.onlineCount + ", playbackSessionId=" + this.playbackSessionId + ", liveAccess=" + this.liveAccess + ", liveAccessResolved=" + this.liveAccessResolved + ")";
   }

   public int hashCode() {
      // Folds each field into result with the usual multiply-by-31 step, in the same order that
      // equals compares them; int overflow just wraps, and a null chat adds 0. Any field added to
      // equals must be added here too, or equal sessions could hash apart.
      int result = this.roomId.hashCode();
      result = result * 31 + Long.hashCode(this.sessionId);
      result = result * 31 + this.rtcChannel.hashCode();
      result = result * 31 + this.rtcToken.hashCode();
      result = result * 31 + Integer.hashCode(this.rtcUid);
      result = result * 31 + Integer.hashCode(this.hostUid);
      result = result * 31 + this.imChannel.hashCode();
      result = result * 31 + this.imAppKey.hashCode();
      result = result * 31 + this.imUserId.hashCode();
      result = result * 31 + this.imToken.hashCode();
      result = result * 31 + Long.hashCode(this.imExpireAt);
      result = result * 31 + (this.chat == null ? 0 : this.chat.hashCode());
      result = result * 31 + Long.hashCode(this.tokenExpireAt);
      result = result * 31 + Integer.hashCode(this.onlineCount);
      result = result * 31 + Long.hashCode(this.playbackSessionId);
      result = result * 31 + this.liveAccess.hashCode();
      return result * 31 + Boolean.hashCode(this.liveAccessResolved);
   }

   public boolean equals(@Nullable Object other) {
      // Identity short-circuits first. After that, fields are compared in declaration order and
      // the first mismatch returns false, with areEqual handling the nullable chat, so two
      // sessions built from the same arguments are equal.
      if (this == other) {
         return true;
      } else if (!(other instanceof LiveEnterSession)) {
         return false;
      } else {
         LiveEnterSession that = (LiveEnterSession)other;
         if (!Intrinsics.areEqual(this.roomId, that.roomId)) {
            return false;
         } else if (this.sessionId != that.sessionId) {
            return false;
         } else if (!Intrinsics.areEqual(this.rtcChannel, that.rtcChannel)) {
            return false;
         } else if (!Intrinsics.areEqual(this.rtcToken, that.rtcToken)) {
            return false;
         } else if (this.rtcUid != that.rtcUid) {
            return false;
         } else if (this.hostUid != that.hostUid) {
            return false;
         } else if (!Intrinsics.areEqual(this.imChannel, that.imChannel)) {
            return false;
         } else if (!Intrinsics.areEqual(this.imAppKey, that.imAppKey)) {
            return false;
         } else if (!Intrinsics.areEqual(this.imUserId, that.imUserId)) {
            return false;
         } else if (!Intrinsics.areEqual(this.imToken, that.imToken)) {
            return false;
         } else if (this.imExpireAt != that.imExpireAt) {
            return false;
         } else if (!Intrinsics.areEqual(this.chat, that.chat)) {
            return false;
         } else if (this.tokenExpireAt != that.tokenExpireAt) {
            return false;
         } else if (this.onlineCount != that.onlineCount) {
            return false;
         } else if (this.playbackSessionId != that.playbackSessionId) {
            return false;
         } else if (!Intrinsics.areEqual(this.liveAccess, that.liveAccess)) {
            return false;
         } else {
            return this.liveAccessResolved == that.liveAccessResolved;
         }
      }
   }
}
