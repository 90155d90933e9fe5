/*
 * The native feed: a pager over a pool of live rooms that the page hands over (applyFeedPool,
 * seamlessEnter) or that the live API's feed fills (its next pages, the recommend feed). Entering a
 * room asks the live API for the room's session, plays it through FeedPagerEngine, asks for the
 * room's chat (openChat: the runtime's IM room request) when the session is ready for it, and
 * preloads the next room of the pool warm and silent through the engine's DualRoomManager. Every
 * entry takes a new switchGeneration, and a session arriving for an entry that a later one (or an
 * exit) replaced is dropped. Exiting to the feed can keep the room playing as the feed's preview,
 * and its session is kept for a seamless return. The page's per-room access block and the global
 * live access gate playback. Public calls may come from any thread; API calls and the chat hooks
 * run on one worker thread, in order.
 */
package live.session;

import app.account.AccountSession;
import app.account.TokenStore;
import app.log.Logger;
import app.rtc.FeedPagerEngine;

import feed.FeedContext;
import feed.FeedRoomParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeedCoordinator {
   private static final String TAG = "FeedCoordinator";

   public enum Mode { FEED, ROOM }

   /** What covers the room: nothing, an entry or entitlement check loading, an access block, a failed entry. */
   public enum Overlay { NONE, LOADING, BLOCKED, ERROR }

   /** A snapshot of the coordinator, as live_getContainerState reports it; roomId is "" for none. */
   public static final class State {
      @NotNull public final Mode mode;
      @NotNull public final Overlay overlay;
      @NotNull public final String roomId;
      public final boolean playing;
      public final boolean rtcUpgradedInPlace;
      public final long switchGeneration;
      @NotNull public final LiveRoomCapabilities capabilities;
      @Nullable public final String errorMessage;
      @Nullable public final LiveEnterSession session;

      State(Mode mode, Overlay overlay, String roomId, boolean playing, boolean rtcUpgradedInPlace,
            long switchGeneration, LiveRoomCapabilities capabilities, String errorMessage, LiveEnterSession session) {
         this.mode = mode;
         this.overlay = overlay;
         this.roomId = roomId;
         this.playing = playing;
         this.rtcUpgradedInPlace = rtcUpgradedInPlace;
         this.switchGeneration = switchGeneration;
         this.capabilities = capabilities;
         this.errorMessage = errorMessage;
         this.session = session;
      }
   }

   /** A room's session with what the API lets the viewer do in it. */
   private static final class Room {
      final LiveEnterSession session;
      final LiveRoomCapabilities capabilities;

      Room(LiveEnterSession session, LiveRoomCapabilities capabilities) {
         this.session = session;
         this.capabilities = capabilities;
      }
   }

   /** The rooms of one feed and its last page loaded; a saved pool keeps the room it was on. */
   private static final class Pool {
      final FeedContext context;
      final List<String> rooms;
      int page;
      boolean hasMore;
      String position = "";

      Pool(FeedContext context, List<String> rooms, int page, boolean hasMore) {
         this.context = context;
         this.rooms = rooms;
         this.page = page;
         this.hasMore = hasMore;
      }
   }

   private final FeedPagerEngine rtc;
   private final AccountSession auth;
   private final TokenStore tokens;
   private final Function1<? super LiveEnterSession, Unit> openChat;
   private final Function1<? super String, Unit> closeChat;
   private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "feed-coordinator");
      thread.setDaemon(true);
      return thread;
   });
   private final Set<String> blockedRooms = new HashSet<>();
   /** Room -> the entitlement check the page reported loading there. */
   private final Map<String, String> entitlementRequests = new HashMap<>();
   /** Sessions of preloaded neighbours and of a room left with its playback kept; the last two. */
   private final Map<String, Room> cache = new LinkedHashMap<String, Room>() {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Room> eldest) {
         return size() > 2;
      }
   };
   private Pool pool = new Pool(FeedContext.RECOMMEND, new ArrayList<>(), 0, false);
   private Pool savedRecommend;
   private Mode mode = Mode.FEED;
   private String roomId = "";
   private int index = -1;
   /** The room whose session is being loaded, null when none is. */
   private String pendingRoomId;
   private Room current;
   private String chatRoomId;
   private String errorMessage;
   private boolean rtcUpgradedInPlace;
   private long switchGeneration;
   private LiveAccess globalAccess;
   private volatile boolean released;

   /**
    * openChat asks for the IM chat room of an entered session (SdkRuntime: openRoomIntent and
    * requestImRoom); closeChat gives up the chat of a room left (SdkRuntime.closeRoomIntent).
    */
   public FeedCoordinator(@NotNull FeedPagerEngine rtc, @NotNull AccountSession auth, @NotNull TokenStore tokens,
                          @NotNull Function1<? super LiveEnterSession, Unit> openChat,
                          @NotNull Function1<? super String, Unit> closeChat) {
      this.rtc = rtc;
      this.auth = auth;
      this.tokens = tokens;
      this.openChat = openChat;
      this.closeChat = closeChat;
   }

   /** Null once released. */
   @Nullable
   public synchronized State currentState() {
      if (released) {
         return null;
      }
      boolean allowed = accessAllowed(roomId);
      boolean playing = !roomId.isEmpty() && roomId.equals(rtc.currentRoomId()) && rtc.isPlaying() && allowed;
      Overlay overlay = errorMessage != null ? Overlay.ERROR
              : !roomId.isEmpty() && !allowed ? Overlay.BLOCKED
              : pendingRoomId != null || entitlementRequests.containsKey(roomId) ? Overlay.LOADING
              : Overlay.NONE;
      return new State(mode, overlay, roomId, playing, rtcUpgradedInPlace, switchGeneration,
              current != null ? current.capabilities : LiveRoomCapabilities.NONE, errorMessage,
              current != null ? current.session : null);
   }

   /** Takes the page's pool and enters its start room. */
   public synchronized void applyFeedPool(@NotNull String startRoomId, @NotNull FeedContext feedContext,
                                          @NotNull List<String> rooms, int page, boolean hasMore) {
      if (released) {
         return;
      }
      setPool(feedContext, rooms, page, hasMore);
      enter(startRoomId, Mode.ROOM, 1);
   }

   /**
    * Enters a room from the feed: roomId, or the feed's preview room when blank. A pool given with
    * its context replaces the current one, unless preferCurrentPool and the room is in it; a room
    * not in the pool is looked for in up to maxLookupPages further pages of its feed, and entered
    * either way. done gets the state once the entry is under way, or an error.
    */
   public void seamlessEnter(@NotNull String roomId, @Nullable FeedContext feedContext, @Nullable List<String> rooms,
                             int page, boolean hasMore, boolean preferCurrentPool, int maxLookupPages,
                             @NotNull Function2<? super State, ? super LiveSessionException, Unit> done) {
      String target;
      boolean lookUp;
      synchronized (this) {
         target = roomId.isEmpty() ? this.roomId : roomId;
         if (!target.isEmpty() && feedContext != null && rooms != null && !rooms.isEmpty()
                 && !(preferCurrentPool && pool.rooms.contains(target))) {
            setPool(feedContext, rooms, page, hasMore);
         }
         lookUp = maxLookupPages > 0 && !pool.rooms.contains(target);
      }
      if (released || target.isEmpty()) {
         done.invoke(null, new LiveSessionException(404, "no room to enter"));
         return;
      }
      if (!lookUp) {
         done.invoke(enterRoom(target), null);
         return;
      }
      worker.execute(() -> {
         for (int i = 0; i < maxLookupPages && !inPool(target) && loadNextPage(); i++) {
            Logger.info(TAG, "looked up page for room " + target);
         }
         done.invoke(enterRoom(target), null);
      });
   }

   /** Moves delta rooms along the pool, loading the feed's next page past its end. */
   public void switchRoom(int delta) {
      synchronized (this) {
         if (released) {
            return;
         }
         int target = index + delta;
         if (target >= 0 && target < pool.rooms.size()) {
            enter(pool.rooms.get(target), Mode.ROOM, delta);
            return;
         }
         if (delta < 0 || !pool.hasMore) {
            return;
         }
      }
      worker.execute(() -> {
         if (loadNextPage()) {
            switchRoom(delta);
         }
      });
   }

   /** Back from a pool of another feed to the recommend feed: the saved one, else its first page. */
   public void restoreRecommendFeed() {
      synchronized (this) {
         if (released || pool.context == FeedContext.RECOMMEND && !pool.rooms.isEmpty()) {
            return;
         }
         if (savedRecommend != null) {
            pool = savedRecommend;
            savedRecommend = null;
            previewPosition(pool.position);
            return;
         }
         pool = new Pool(FeedContext.RECOMMEND, new ArrayList<>(), 0, true);
         index = -1;
      }
      worker.execute(() -> {
         if (loadNextPage()) {
            synchronized (this) {
               if (!released) {
                  previewPosition("");
               }
            }
         }
      });
   }

   /**
    * Leaves the room for the feed. With keepPlayback it goes on playing as the feed's preview
    * (and its session is kept for a return); roomClosed (the live ended) stops it and takes it out
    * of the pool. The room's chat is given up either way.
    */
   public synchronized void exitToFeed(boolean keepPlayback, boolean roomClosed) {
      if (released) {
         return;
      }
      String room = roomId;
      if (keepPlayback && !roomClosed && current != null) {
         cache.put(room, current);
      }
      if (!keepPlayback || roomClosed) {
         rtc.leaveChannel();
         roomId = "";
      }
      if (roomClosed) {
         pool.rooms.remove(room);
         cache.remove(room);
      }
      mode = Mode.FEED;
      index = pool.rooms.indexOf(roomId);
      pendingRoomId = null;
      current = null;
      errorMessage = null;
      leaveChat();
   }

   public synchronized void setRoomAccessAllowed(@NotNull String roomId, boolean allowed) {
      String room = roomId.isEmpty() ? this.roomId : roomId;
      if (released || room.isEmpty()) {
         return;
      }
      if (allowed) {
         blockedRooms.remove(room);
      } else {
         blockedRooms.add(room);
      }
      applyAccess(room);
   }

   /** The viewer's access to live playback everywhere; without it no room plays. */
   public synchronized void setGlobalLiveAccess(@NotNull String accessMode, boolean entitled) {
      LiveAccess access = new LiveAccess(accessMode, entitled);
      if (released || access.equals(globalAccess)) {
         return;
      }
      globalAccess = access;
      applyAccess(roomId);
   }

   /** A stale "done" (another requestId than the one loading) leaves the newer check loading. */
   public synchronized void setEntitlementLoading(@NotNull String roomId, @NotNull String requestId, boolean loading) {
      if (loading) {
         entitlementRequests.put(roomId, requestId);
      } else {
         entitlementRequests.remove(roomId, requestId);
      }
   }

   /**
    * The page's view of the room's chat ({roomId, sessionId, chat}) for the session entered: its
    * chat state is taken over, and a chat turning ready asks for the IM room. Throws
    * LiveSessionException 1003 when the page's session is not the current one.
    */
   public void syncChatSession(@NotNull JSONObject params) {
      synchronized (this) {
         LiveEnterSession session = current != null ? current.session : null;
         if (session == null || mode != Mode.ROOM || !session.roomId.equals(params.optString("roomId"))
                 || session.sessionId != params.optLong("sessionId")) {
            throw new LiveSessionException(1003, "chat session changed");
         }
         RoomChatState chat = RoomChatState.Companion.fromJson(params.optJSONObject("chat"));
         if (chat == null || chat.equals(session.chat)) {
            return;
         }
         // Every bit but chat's (2048) keeps the session's own value.
         LiveEnterSession synced = LiveEnterSession.copy$default(session, null, 0L, null, null, 0, 0, null, null,
                 null, null, 0L, chat, 0L, 0, 0L, null, false, 0x1FFFF & ~2048, null);
         current = new Room(synced, current.capabilities);
         if (!LiveSessionPolicy.isLiveSessionReady(session) && LiveSessionPolicy.isLiveSessionReady(synced)) {
            chatRoomId = synced.roomId;
            worker.execute(() -> openChat.invoke(synced));
         }
      }
   }

   /** Stops the feed (entries under way, the chat, the kept sessions); the pool stays. */
   public void stop(boolean keepPlayback) {
      exitToFeed(keepPlayback, false);
      synchronized (this) {
         cache.clear();
      }
   }

   public void release() {
      stop(false);
      synchronized (this) {
         released = true;
      }
      worker.shutdown();
   }

   /** The session the live API answers for a room (the keys of LiveEnterSession.toMap). */
   @NotNull
   static LiveEnterSession parseSession(@NotNull JSONObject data) {
      String roomId = data.optString("roomId");
      String channel = data.optString("rtcChannel");
      String token = data.optString("rtcToken");
      if (roomId.isEmpty() || channel.isEmpty() || token.isEmpty()) {
         throw new LiveSessionException(502, "room session incomplete");
      }
      JSONObject access = data.optJSONObject("liveAccess");
      return new LiveEnterSession(roomId, data.optLong("sessionId"), channel, token, data.optInt("uid"),
              data.optInt("hostUid"), data.optString("imChannel"), data.optString("imAppKey"),
              data.optString("imUserId"), data.optString("imToken"), data.optLong("imExpireAt"),
              RoomChatState.Companion.fromJson(data.optJSONObject("chat")), data.optLong("tokenExpireAt"),
              data.optInt("onlineCount"), data.optLong("playbackSessionId"),
              access == null ? new LiveAccess("free", false)
                      : new LiveAccess(access.optString("accessMode", "free"), access.optBoolean("entitled")),
              data.optBoolean("liveAccessResolved", access != null));
   }

   private synchronized State enterRoom(String target) {
      if (released) {
         return null;
      }
      enter(target, Mode.ROOM, 1);
      return currentState();
   }

   /** Under the lock: makes target the room (in mode) and loads its session on the worker. */
   private void enter(String target, Mode targetMode, int direction) {
      String active = mode == Mode.ROOM ? roomId : null;
      if (RoomEntryPolicy.isRoomEntryBlocked(active, target, errorMessage != null, pendingRoomId)) {
         return;
      }
      long generation = ++switchGeneration;
      if (chatRoomId != null && !chatRoomId.equals(target)) {
         leaveChat();
      }
      mode = targetMode;
      roomId = target;
      index = pool.rooms.indexOf(target);
      pendingRoomId = target;
      current = null;
      errorMessage = null;
      rtcUpgradedInPlace = target.equals(rtc.currentRoomId());
      Room cached = cache.remove(target);
      worker.execute(() -> load(generation, target, cached, direction));
   }

   private void load(long generation, String target, Room cached, int direction) {
      Room room = cached;
      if (room == null) {
         try {
            room = fetchRoom(target);
         } catch (IOException | JSONException | RuntimeException e) {
            synchronized (this) {
               if (generation == switchGeneration && target.equals(pendingRoomId)) {
                  pendingRoomId = null;
                  errorMessage = e.getMessage() != null ? e.getMessage() : "room session failed";
               }
            }
            return;
         }
      }
      LiveEnterSession session = room.session;
      boolean chat;
      String neighbour;
      synchronized (this) {
         // An entry replaced since (a switch, an exit) no longer names the current room.
         if (!RoomFlowPolicy.isRoomFlowReady(cached != null, target,
                 generation == switchGeneration ? pendingRoomId : null, true, session.liveAccessResolved, index >= 0)) {
            return;
         }
         pendingRoomId = null;
         current = room;
         if (!rtcUpgradedInPlace || !rtc.isPlaying()) {
            rtc.joinChannel(target, session.rtcChannel, session.rtcToken, tokens.agoraAppId(),
                    session.rtcUid, session.hostUid);
         }
         applyAccess(target);
         chat = mode == Mode.ROOM && LiveSessionPolicy.isLiveSessionReady(session);
         if (chat) {
            chatRoomId = target;
         }
         int next = index + (direction < 0 ? -1 : 1);
         neighbour = mode == Mode.ROOM && index >= 0 && next >= 0 && next < pool.rooms.size() ? pool.rooms.get(next) : null;
      }
      if (chat) {
         openChat.invoke(session);
      }
      if (neighbour != null) {
         preload(generation, neighbour);
      }
   }

   private void preload(long generation, String target) {
      Room room;
      synchronized (this) {
         room = cache.get(target);
      }
      if (room == null) {
         try {
            room = fetchRoom(target);
         } catch (IOException | JSONException | RuntimeException e) {
            Logger.warn(TAG, "preload of room " + target + " failed: " + e.getMessage());
            return;
         }
      }
      LiveEnterSession session = room.session;
      synchronized (this) {
         if (generation == switchGeneration) {
            cache.put(target, room);
            rtc.preloadRoom(target, session.rtcChannel, session.rtcToken, tokens.agoraAppId(),
                    session.rtcUid, session.hostUid);
         }
      }
   }

   private Room fetchRoom(String roomId) throws IOException, JSONException {
      JSONObject data = call("POST", "/api/live/session", null, new JSONObject().put("roomId", roomId));
      JSONObject caps = data.optJSONObject("capabilities");
      LiveEnterSession session = parseSession(data);
      // A session's resolved access blocks the room, or frees it, until the page says otherwise.
      if (session.liveAccessResolved) {
         synchronized (this) {
            if (session.liveAccess.allowed()) {
               blockedRooms.remove(roomId);
            } else {
               blockedRooms.add(roomId);
            }
         }
      }
      return new Room(session, caps == null ? LiveRoomCapabilities.NONE
              : new LiveRoomCapabilities(caps.optBoolean("chat"), caps.optBoolean("gift"), caps.optBoolean("share")));
   }

   /** Loads the pool's next feed page; false when it has none, it failed or brought no new room. */
   private boolean loadNextPage() {
      Pool loading;
      synchronized (this) {
         loading = pool;
         if (!loading.hasMore) {
            return false;
         }
      }
      try {
         int next = loading.page + 1;
         JSONObject data = call("GET", "/api/live/feed", new JSONObject()
                 .put("context", loading.context.value).put("page", next), null);
         JSONArray rooms = data.optJSONArray("rooms");
         synchronized (this) {
            int before = loading.rooms.size();
            for (String id : FeedRoomParser.parse(rooms != null ? rooms : new JSONArray())) {
               if (!loading.rooms.contains(id)) {
                  loading.rooms.add(id);
               }
            }
            loading.page = next;
            loading.hasMore = data.optBoolean("hasMore");
            if (loading == pool) {
               index = pool.rooms.indexOf(roomId);
            }
            return loading == pool && loading.rooms.size() > before;
         }
      } catch (IOException | JSONException | RuntimeException e) {
         Logger.warn(TAG, "feed page failed: " + e.getMessage());
         return false;
      }
   }

   private JSONObject call(String method, String path, JSONObject query, JSONObject body) throws IOException {
      JSONObject response = auth.request(method, path, query, body, null, null);
      int status = response.optInt("_httpStatus", 200);
      int code = response.optInt("code", 0);
      if (status >= 400 || code != 0) {
         throw new LiveSessionException(code != 0 ? code : status, response.optString("message", "HTTP " + status));
      }
      JSONObject data = response.optJSONObject("data");
      return data != null ? data : new JSONObject();
   }

   private synchronized boolean inPool(String room) {
      return pool.rooms.contains(room);
   }

   /** Under the lock; a pool of another feed set aside the recommend pool, to come back to. */
   private void setPool(FeedContext context, List<String> rooms, int page, boolean hasMore) {
      if (context == FeedContext.RECOMMEND) {
         savedRecommend = null;
      } else if (pool.context == FeedContext.RECOMMEND && !pool.rooms.isEmpty()) {
         pool.position = roomId;
         savedRecommend = pool;
      }
      pool = new Pool(context, new ArrayList<>(rooms), page, hasMore);
      index = pool.rooms.indexOf(roomId);
   }

   /** Under the lock: in the feed with playback kept, the preview moves to the pool's position (else its first room). */
   private void previewPosition(String position) {
      index = pool.rooms.indexOf(roomId);
      String target = pool.rooms.contains(position) ? position : pool.rooms.isEmpty() ? "" : pool.rooms.get(0);
      if (mode == Mode.FEED && rtc.currentRoomId() != null && !target.isEmpty() && !target.equals(roomId)) {
         enter(target, Mode.FEED, 1);
      }
   }

   /** Under the lock. */
   private void leaveChat() {
      String room = chatRoomId;
      chatRoomId = null;
      if (room != null) {
         worker.execute(() -> closeChat.invoke(room));
      }
   }

   private boolean accessAllowed(String room) {
      return !blockedRooms.contains(room) && (globalAccess == null || globalAccess.allowed());
   }

   /** Under the lock: blocks or frees the room's media as its access says. */
   private void applyAccess(String room) {
      if (room.isEmpty()) {
         return;
      }
      boolean blocked = !accessAllowed(room);
      rtc.setAccessBlocked(blocked, room);
      rtc.setPlaybackBlocked(blocked, room);
   }
}
