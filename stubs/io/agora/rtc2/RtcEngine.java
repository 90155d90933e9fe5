// Stand-in for the Agora RTC engine (Maven Central's io.agora.rtc:full-sdk holds only native
// libraries; its classes.jar is empty). One engine at a time, as with the SDK: create hands out the
// live instance, destroy ends it. It keeps state per connection (joined, published, subscribed,
// muted, volumes, bound canvases) and per engine (audio/video modules, local camera and preview,
// speaker route), and reports what the SDK would through each connection's handler: join success,
// connection state, remote users present or arriving, their video state, first video frame per
// bound view and first audio frame, users leaving and the leave itself. Remote users are put into a
// channel from outside with setRemoteUser. Calls return 0 or a negative error code. The engine
// thread is the main looper: every callback is posted to it, never run inside the call.
package io.agora.rtc2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import io.agora.rtc2.video.VideoCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

public class RtcEngine {
    /** Size of the video that remote users publish. */
    static final int REMOTE_WIDTH = 720;
    static final int REMOTE_HEIGHT = 1280;

    /** Remote users in each channel: channel id -> (uid -> publishing video). Main thread only. */
    static final Map<String, Map<Integer, Boolean>> REMOTE_USERS = new HashMap<>();

    /** The instance create handed out, null once destroyed. */
    public static RtcEngine current;

    final Handler engineThread = new Handler(Looper.getMainLooper());
    final IRtcEngineEventHandler handler;
    public final List<Conn> connections = new ArrayList<>();
    /** The connection of joinChannel (the non-Ex calls). */
    public Conn main;
    public boolean destroyed;
    public boolean audioEnabled = true;
    public boolean videoEnabled;
    public boolean localVideoEnabled = true;
    public boolean previewing;
    public boolean speakerphone;

    RtcEngine(RtcEngineConfig config) {
        this.handler = config.mEventHandler;
    }

    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (config == null || config.mContext == null || config.mAppId == null
                || config.mAppId.trim().isEmpty()) {
            throw new IllegalArgumentException("RtcEngine.create: context and app id are required");
        }
        if (current == null) {
            current = new RtcEngineEx(config);
        }
        return current;
    }

    public static synchronized void destroy() {
        RtcEngine engine = current;
        current = null;
        if (engine != null) {
            engine.destroyed = true;
            engine.connections.clear();
            engine.main = null;
        }
    }

    /**
     * Puts a remote user into a channel (present) with or without video, or takes it out. Runs on
     * the main looper; connections joined to that channel hear of it as from the SDK.
     */
    public static void setRemoteUser(String channelId, int uid, boolean present, boolean video) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<Integer, Boolean> users = REMOTE_USERS.computeIfAbsent(channelId, k -> new HashMap<>());
            Boolean was = present ? users.put(uid, video) : users.remove(uid);
            RtcEngine engine = current;
            if (engine == null) {
                return;
            }
            for (Conn c : new ArrayList<>(engine.connections)) {
                if (!c.joined || !c.channelId.equals(channelId)) {
                    continue;
                }
                if (!present) {
                    if (c.remotes.remove(uid)) {
                        c.forget(uid);
                        engine.emit(c, false, h -> h.onUserOffline(uid, Constants.USER_OFFLINE_QUIT));
                    }
                } else if (c.remotes.add(uid)) {
                    int elapsed = c.elapsed();
                    engine.emit(c, false, h -> h.onUserJoined(uid, elapsed));
                } else if (was != null && was != video) {
                    engine.emit(c, false, h -> h.onUserMuteVideo(uid, !video));
                }
                engine.refresh(c);
            }
        });
    }

    // ── the non-Ex calls (one-to-one call) ──

    public int enableAudio() {
        audioEnabled = true;
        return result(0);
    }

    public int enableVideo() {
        videoEnabled = true;
        return result(0);
    }

    public int enableLocalVideo(boolean enabled) {
        localVideoEnabled = enabled;
        return result(0);
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        return result(0);
    }

    public int startPreview() {
        previewing = true;
        return result(0);
    }

    public int stopPreview() {
        previewing = false;
        return result(0);
    }

    public int muteLocalAudioStream(boolean muted) {
        return result(0);
    }

    public int muteLocalVideoStream(boolean muted) {
        return result(0);
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean speaker) {
        speakerphone = speaker;
        return result(0);
    }

    /** Switches the route in a channel; refused before the join has completed. */
    public int setEnableSpeakerphone(boolean speaker) {
        if (main == null || !main.joined) {
            return result(-Constants.ERR_NOT_READY);
        }
        speakerphone = speaker;
        return result(0);
    }

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        if (main != null) {
            return -Constants.ERR_JOIN_CHANNEL_REJECTED;
        }
        int code = join(token, channelId, uid, options, handler);
        if (code == 0) {
            main = connections.get(connections.size() - 1);
        }
        return code;
    }

    public int leaveChannel() {
        Conn c = main;
        main = null;
        return c == null ? result(0) : leave(c);
    }

    public int updateChannelMediaOptions(ChannelMediaOptions options) {
        return update(main, options);
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        return bind(main, canvas);
    }

    public int renewToken(String token) {
        int code = check(main);
        if (code == 0 && (token == null || token.trim().isEmpty())) {
            code = -Constants.ERR_INVALID_ARGUMENT;
        }
        if (code == 0) {
            main.token = token;
        }
        return code;
    }

    // ── shared work ──

    int result(int code) {
        return destroyed ? -Constants.ERR_NOT_INITIALIZED : code;
    }

    int check(Conn c) {
        return destroyed ? -Constants.ERR_NOT_INITIALIZED : c == null ? -Constants.ERR_INVALID_ARGUMENT : 0;
    }

    Conn find(RtcConnection connection) {
        for (Conn c : connections) {
            if (c.channelId.equals(connection.channelId) && c.requestedUid == connection.localUid) {
                return c;
            }
        }
        return null;
    }

    int join(String token, String channelId, int uid, ChannelMediaOptions options, IRtcEngineEventHandler eventHandler) {
        if (destroyed) {
            return -Constants.ERR_NOT_INITIALIZED;
        }
        if (channelId == null || channelId.isEmpty() || channelId.length() > 64) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        RtcConnection key = new RtcConnection();
        key.channelId = channelId;
        key.localUid = uid;
        if (find(key) != null) {
            return -Constants.ERR_JOIN_CHANNEL_REJECTED;
        }
        Conn c = new Conn(channelId, uid, token, eventHandler);
        c.apply(options);
        connections.add(c);
        emit(c, true, h -> h.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTING, 0));
        engineThread.post(() -> completeJoin(c));
        return 0;
    }

    void completeJoin(Conn c) {
        if (destroyed || !connections.contains(c)) {
            return;
        }
        c.joined = true;
        if (c.handler != null) {
            c.handler.onJoinChannelSuccess(c.channelId, c.uid, c.elapsed());
            c.handler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED,
                    Constants.CONNECTION_CHANGED_JOIN_SUCCESS);
        }
        Map<Integer, Boolean> users = REMOTE_USERS.get(c.channelId);
        if (users != null) {
            for (Integer uid : users.keySet()) {
                c.remotes.add(uid);
                if (c.handler != null) {
                    c.handler.onUserJoined(uid, c.elapsed());
                }
            }
        }
        refresh(c);
    }

    int leave(Conn c) {
        int code = check(c);
        if (code != 0) {
            return code;
        }
        connections.remove(c);
        c.joined = false;
        emit(c, true, h -> h.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        emit(c, true, h -> h.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED,
                Constants.CONNECTION_CHANGED_LEAVE_CHANNEL));
        return 0;
    }

    int update(Conn c, ChannelMediaOptions options) {
        int code = check(c);
        if (code == 0) {
            c.apply(options);
            refresh(c);
        }
        return code;
    }

    int bind(Conn c, VideoCanvas canvas) {
        int code = check(c);
        if (code != 0) {
            return code;
        }
        if (canvas.view == null) {
            c.canvases.remove(canvas.uid);
            c.framed.remove(canvas.uid);
        } else {
            c.canvases.put(canvas.uid, canvas.view);
        }
        refresh(c);
        return 0;
    }

    /** Brings what a connection receives in line with its state, reporting each change. */
    void refresh(Conn c) {
        for (Integer uid : c.remotes) {
            boolean video = c.videoFlowing(uid);
            if (video && c.decoding.add(uid)) {
                int elapsed = c.elapsed();
                emit(c, false, h -> h.onRemoteVideoStateChanged(uid, Constants.REMOTE_VIDEO_STATE_STARTING, 0, elapsed));
                emit(c, false, h -> h.onRemoteVideoStateChanged(uid, Constants.REMOTE_VIDEO_STATE_DECODING, 0, elapsed));
            } else if (!video && c.decoding.remove(uid)) {
                c.framed.remove(uid);
                int reason = Boolean.TRUE.equals(remoteVideo(c.channelId, uid))
                        ? Constants.REMOTE_VIDEO_STATE_REASON_LOCAL_MUTED
                        : Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_MUTED;
                int elapsed = c.elapsed();
                emit(c, false, h -> h.onRemoteVideoStateChanged(uid, Constants.REMOTE_VIDEO_STATE_STOPPED, reason, elapsed));
            }
            View view = c.canvases.get(uid);
            if (video && view != null && c.framed.get(uid) != view) {
                c.framed.put(uid, view);
                int elapsed = c.elapsed();
                emit(c, false, h -> h.onFirstRemoteVideoFrame(uid, REMOTE_WIDTH, REMOTE_HEIGHT, elapsed));
            }
            if (c.audioFlowing(uid) && c.heardFrom.add(uid)) {
                int elapsed = c.elapsed();
                emit(c, false, h -> h.onFirstRemoteAudioFrame(uid, elapsed));
            }
        }
    }

    static Boolean remoteVideo(String channelId, int uid) {
        Map<Integer, Boolean> users = REMOTE_USERS.get(channelId);
        return users == null ? null : users.get(uid);
    }

    /** Posts a callback to the connection's handler; dropped if the engine or (unless always) the join ended. */
    void emit(Conn c, boolean always, Consumer<IRtcEngineEventHandler> event) {
        engineThread.post(() -> {
            if (!destroyed && c.handler != null && (always || c.joined)) {
                event.accept(c.handler);
            }
        });
    }

    /** One channel connection and what it publishes, subscribes, mutes and renders. */
    public final class Conn {
        public final String channelId;
        final int requestedUid;
        public final int uid;
        public String token;
        final IRtcEngineEventHandler handler;
        final long startedAt = SystemClock.elapsedRealtime();
        public boolean joined;
        public boolean publishCamera;
        public boolean subscribeAudio = true;
        public boolean subscribeVideo = true;
        public boolean allAudioMuted;
        public final Set<Integer> mutedAudio = new HashSet<>();
        public final Set<Integer> mutedVideo = new HashSet<>();
        public final Map<Integer, Integer> volumes = new HashMap<>();
        public final Map<Integer, View> canvases = new HashMap<>();
        /** Remote users reported to the handler as joined. */
        public final Set<Integer> remotes = new HashSet<>();
        final Set<Integer> decoding = new HashSet<>();
        final Map<Integer, View> framed = new HashMap<>();
        final Set<Integer> heardFrom = new HashSet<>();

        Conn(String channelId, int uid, String token, IRtcEngineEventHandler handler) {
            this.channelId = channelId;
            this.requestedUid = uid;
            this.uid = uid != 0 ? uid : ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
            this.token = token;
            this.handler = handler;
        }

        void apply(ChannelMediaOptions o) {
            if (o.publishCameraTrack != null) publishCamera = o.publishCameraTrack;
            if (o.autoSubscribeAudio != null) subscribeAudio = o.autoSubscribeAudio;
            if (o.autoSubscribeVideo != null) subscribeVideo = o.autoSubscribeVideo;
        }

        void forget(int uid) {
            decoding.remove(uid);
            framed.remove(uid);
            heardFrom.remove(uid);
        }

        int elapsed() {
            return (int) (SystemClock.elapsedRealtime() - startedAt);
        }

        public boolean videoFlowing(int uid) {
            return joined && videoEnabled && subscribeVideo && remotes.contains(uid)
                    && !mutedVideo.contains(uid) && Boolean.TRUE.equals(remoteVideo(channelId, uid));
        }

        public boolean audioFlowing(int uid) {
            return joined && audioEnabled && subscribeAudio && remotes.contains(uid)
                    && !allAudioMuted && !mutedAudio.contains(uid);
        }

        /** Received and played at a volume above zero. */
        public boolean hears(int uid) {
            return audioFlowing(uid) && volumes.getOrDefault(uid, 100) > 0;
        }
    }
}
