/*
 * The live room's media engine, shared by the room page, the native feed and the one-to-one call.
 * It owns one RtcEngineEx and a DualRoomManager and renders each room slot into a TextureView of
 * its own inside the attached container; only the active room's view is visible. joinChannel
 * joins (or reuses) the room's slot and promotes it as soon as it is joined with a frame, which
 * silences the room before it; with reuse enabled that room stays joined and warm, otherwise it is
 * left. Per-room restrictions (masked video, blocked access or playback, ticket audio) are applied
 * again after each promotion and first frame, since those open video and audio. Public calls may
 * come from any thread; the engine work runs on the main thread. A one-to-one call takes the
 * engine with canStartCall, which tears the feed down, and gives it back with releaseSession.
 */
package app.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import app.config.EngineDefaults;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FeedPagerEngine {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DualRoomManager rooms;
    private final List<TextureView> views = new ArrayList<>();
    private final Set<String> maskedRooms = new HashSet<>();
    private final Set<String> accessBlockedRooms = new HashSet<>();
    private final Set<String> playbackBlockedRooms = new HashSet<>();
    private final Set<String> ticketMutedRooms = new HashSet<>();
    private RtcEngineEx engine;
    private String engineAppId;
    private ViewGroup container;
    /** The joined room waiting to be promoted once it is joined with a frame. */
    private String pendingRoomId;
    private volatile boolean reuseEnabled = true;
    private volatile boolean sessionActive;
    private volatile Function1<? super String, Unit> logSink;

    /** The room the page last joined; null after leaving. */
    public volatile String currentRoomId;

    public FeedPagerEngine(Context context, EngineDefaults.Profile profile) {
        this.context = context;
        this.rooms = new DualRoomManager(mainHandler, profile.maxSlots,
                (op, detail) -> {
                    RtcLogger.INSTANCE.info(op + " " + detail);
                    return Unit.INSTANCE;
                },
                line -> {
                    log(line);
                    return Unit.INSTANCE;
                });
        rooms.setFirstFrameCallback((roomId, uid) -> {
            if (roomId.equals(pendingRoomId)) {
                promote(roomId);
            } else {
                enforce(roomId);
            }
            return Unit.INSTANCE;
        });
    }

    public void setReuseEnabled(boolean enabled) {
        reuseEnabled = enabled;
    }

    public void setLogSink(Function1<? super String, Unit> sink) {
        logSink = sink;
    }

    public void setDebuggable(boolean debuggable) {
        RtcLogger.INSTANCE.setEnabled(debuggable);
    }

    public void attachContainer(ViewGroup target) {
        onMain(() -> {
            if (container == target) {
                return;
            }
            removeViews();
            container = target;
            for (TextureView view : views) {
                target.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        });
    }

    public void detachContainer() {
        onMain(() -> {
            removeViews();
            container = null;
        });
    }

    public String currentRoomId() {
        return currentRoomId;
    }

    /** The current room is the active one, joined, with its first frame on a bound view. */
    public boolean isPlaying() {
        String roomId = currentRoomId;
        return roomId != null && roomId.equals(rooms.getActiveRoomId()) && rooms.isPrimaryReady(roomId);
    }

    /**
     * Joins a room's channel as audience, waiting for hostUid. Refused (false) without room,
     * channel, token or app id, or while a one-to-one call holds the engine.
     */
    public boolean joinChannel(String roomId, String channel, String token, String appId, int uid, int hostUid) {
        if (isBlank(roomId) || isBlank(channel) || isBlank(token) || isBlank(appId) || sessionActive) {
            log("FEED_JOIN_REFUSED room=" + roomId + " call=" + (sessionActive ? 1 : 0));
            return false;
        }
        String previous = currentRoomId;
        currentRoomId = roomId;
        onMain(() -> join(roomId, channel, token, appId, uid, hostUid, previous));
        return true;
    }

    /**
     * Joins a room of the feed warm and silent beside the current one (which it keeps), so that a
     * later joinChannel to it reuses the slot and shows it at once. Not while a call holds the
     * engine, nor for the current room or one already joined.
     */
    public void preloadRoom(String roomId, String channel, String token, String appId, int uid, int hostUid) {
        if (isBlank(roomId) || isBlank(channel) || isBlank(token) || isBlank(appId)) {
            return;
        }
        onMain(() -> {
            String current = currentRoomId;
            if (sessionActive || roomId.equals(current) || rooms.slots.containsKey(roomId)) {
                return;
            }
            RtcEngineEx ex = engineFor(appId);
            if (ex == null) {
                return;
            }
            rooms.joinRoom(ex, roomId, channel, token, uid, hostUid, hostUid, viewFor(roomId),
                    current == null ? Collections.emptySet() : Collections.singleton(current));
            enforce(roomId);
            updateViews();
        });
    }

    /** Leaves every room but keeps the engine for the next join. */
    public void leaveChannel() {
        currentRoomId = null;
        onMain(this::leaveAll);
    }

    /** Leaves every room, forgets the room restrictions and releases the engine. */
    public void leaveRoom() {
        currentRoomId = null;
        onMain(() -> {
            leaveAll();
            destroyEngine();
            maskedRooms.clear();
            accessBlockedRooms.clear();
            playbackBlockedRooms.clear();
            ticketMutedRooms.clear();
        });
    }

    /** Silences and hides every room, which stay joined until the next join resumes one. */
    public void stopPreview() {
        onMain(() -> {
            pendingRoomId = null;
            rooms.clearActiveRoom();
            if (engine != null) {
                rooms.muteAllFeeds(engine);
            }
            updateViews();
        });
    }

    /** Mutes or restores the remote audio of every room. */
    public void muteRemote(boolean mute) {
        onMain(() -> {
            rooms.setAudioEnabled(!mute);
            RtcEngineEx ex = engine;
            if (ex == null) {
                return;
            }
            if (mute) {
                rooms.muteAllFeeds(ex);
            } else if (rooms.restoreFeedAudio(ex)) {
                enforce(rooms.getActiveRoomId());
            }
        });
    }

    /** Stops (or resumes) receiving the room's video. */
    public void setVideoMasked(boolean masked, String roomId) {
        restrict(maskedRooms, masked, roomId);
    }

    /** Unsubscribes (or resubscribes) all of the room's media. */
    public void setAccessBlocked(boolean blocked, String roomId) {
        restrict(accessBlockedRooms, blocked, roomId);
    }

    /** Hides the room's view and mutes its audio (or undoes both). */
    public void setPlaybackBlocked(boolean blocked, String roomId) {
        restrict(playbackBlockedRooms, blocked, roomId);
    }

    /** Mutes (or restores) the room's audio while its video plays on. */
    public void setTicketAudioMuted(boolean muted, String roomId) {
        restrict(ticketMutedRooms, muted, roomId);
    }

    /**
     * Hands the engine to a one-to-one call: false while another call holds it; otherwise the feed
     * leaves its rooms and releases the engine until releaseSession. Main thread.
     */
    public boolean canStartCall() {
        if (sessionActive) {
            return false;
        }
        sessionActive = true;
        currentRoomId = null;
        leaveAll();
        destroyEngine();
        return true;
    }

    public void releaseSession() {
        sessionActive = false;
    }

    private void join(String roomId, String channel, String token, String appId, int uid, int hostUid,
                      String previous) {
        // A leave, a call or a later join since the request makes it stale.
        if (sessionActive || !roomId.equals(currentRoomId)) {
            return;
        }
        RtcEngineEx ex = engineFor(appId);
        if (ex == null) {
            currentRoomId = null;
            return;
        }
        if (!roomId.equals(rooms.getActiveRoomId())) {
            rooms.clearActiveRoom();
            rooms.muteWarmRooms(ex);
        }
        Set<String> keep = reuseEnabled && previous != null ? Collections.singleton(previous) : Collections.emptySet();
        int code = rooms.joinRoom(ex, roomId, channel, token, uid, hostUid, hostUid, viewFor(roomId), keep);
        if (code != 0) {
            log("FEED_JOIN_FAIL room=" + roomId + " code=" + code);
            pendingRoomId = null;
            currentRoomId = null;
            updateViews();
            return;
        }
        pendingRoomId = roomId;
        enforce(roomId);
        promote(roomId);
        updateViews();
    }

    private void promote(String roomId) {
        RtcEngineEx ex = engine;
        if (ex == null || !rooms.isJoined(roomId) || !rooms.promoteToPrimary(ex, roomId)) {
            return;
        }
        pendingRoomId = null;
        if (!reuseEnabled) {
            rooms.leaveOtherRooms(ex, roomId);
        }
        enforce(roomId);
        updateViews();
    }

    private void restrict(Set<String> rule, boolean on, String roomId) {
        onMain(() -> {
            String id = isBlank(roomId) ? currentRoomId : roomId;
            if (id == null || !(on ? rule.add(id) : rule.remove(id))) {
                return;
            }
            RtcEngineEx ex = engine;
            if (on) {
                enforce(id);
            } else if (ex != null && rooms.isJoined(id)) {
                rooms.nudgeVideo(ex, id);
                if (id.equals(rooms.getActiveRoomId())) {
                    rooms.restoreFeedAudio(ex);
                }
                enforce(id);
            }
            updateViews();
        });
    }

    /** Applies the room's restrictions to its slot. */
    private void enforce(String roomId) {
        RtcEngineEx ex = engine;
        DualRoomManager.RoomSlot slot = roomId == null ? null : rooms.slots.get(roomId);
        if (ex == null || slot == null) {
            return;
        }
        boolean blocked = accessBlockedRooms.contains(roomId);
        if (blocked) {
            rooms.updateSubscriptions(ex, slot, false, false, "access_blocked");
        }
        if (blocked || playbackBlockedRooms.contains(roomId) || ticketMutedRooms.contains(roomId)) {
            rooms.hardMuteAudio(ex, slot, "restricted");
        }
        if (maskedRooms.contains(roomId) && UidValidator.isValid(slot.getRemoteUid())) {
            ex.muteRemoteVideoStreamEx(slot.getRemoteUid(), true, slot.getConnection());
        }
    }

    private RtcEngineEx engineFor(String appId) {
        if (engine != null && appId.equals(engineAppId)) {
            return engine;
        }
        leaveAll();
        destroyEngine();
        try {
            RtcEngineEx ex = (RtcEngineEx) RtcEngine.create(RtcEngineConfigs.buildEngineConfig(context, appId, null));
            ex.enableVideo();
            engine = ex;
            engineAppId = appId;
            return ex;
        } catch (Exception e) {
            RtcLogger.INSTANCE.error("FEED_ENGINE_CREATE_FAIL", e);
            return null;
        }
    }

    private void destroyEngine() {
        if (engine != null) {
            RtcEngine.destroy();
            engine = null;
            engineAppId = null;
            rooms.setEngine(null);
        }
    }

    private void leaveAll() {
        pendingRoomId = null;
        if (engine != null) {
            rooms.leaveAllRooms(engine);
        }
        updateViews();
    }

    /** The room's own view, else one no slot holds, else a new one in the container. */
    private TextureView viewFor(String roomId) {
        DualRoomManager.RoomSlot own = rooms.slots.get(roomId);
        if (own != null && own.getView() != null) {
            return own.getView();
        }
        Set<TextureView> held = Collections.newSetFromMap(new IdentityHashMap<>());
        for (DualRoomManager.RoomSlot slot : rooms.slots.values()) {
            held.add(slot.getView());
        }
        for (TextureView view : views) {
            if (!held.contains(view)) {
                return view;
            }
        }
        TextureView view = new TextureView(context);
        view.setVisibility(View.INVISIBLE);
        views.add(view);
        if (container != null) {
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return view;
    }

    private void updateViews() {
        String active = rooms.getActiveRoomId();
        DualRoomManager.RoomSlot slot = active == null ? null : rooms.slots.get(active);
        TextureView shown = slot == null || playbackBlockedRooms.contains(active) ? null : rooms.getBoundView(slot);
        for (TextureView view : views) {
            view.setVisibility(view == shown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void removeViews() {
        if (container != null) {
            for (TextureView view : views) {
                container.removeView(view);
            }
        }
    }

    private void log(String line) {
        RtcLogger.INSTANCE.info(line);
        Function1<? super String, Unit> sink = logSink;
        if (sink != null) {
            sink.invoke(line);
        }
    }

    private void onMain(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            mainHandler.post(work);
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
