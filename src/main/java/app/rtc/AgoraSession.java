/*
 * Wraps one Agora RTC call: joinRoom claims the shared audio/video slot from feed, creates the
 * engine with an event handler, sets up audio, optional video and local preview, then joins the
 * channel. Every SDK callback is re-posted to the main thread, logged through diagnostic, and
 * turned into the onConnection, onPeer, onTokenNeeded, onFailure and remoteVideo updates. The
 * flags active, muted, videoEnabled and localVideoEnabled together decide what buildMediaOptions
 * publishes and subscribes, so each setter that changes one of them pushes fresh options. close
 * tears down in a fixed order, runs only once, and after it every posted callback is dropped.
 */
package app.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;

import java.util.Map;

import kotlin.ExceptionsKt;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

/**
 * 一次通话的 Agora 包装。
 *
 * <p>必须在主线程加入和关闭。SDK 回调会切回主线程执行。</p>
 */
public final class AgoraSession implements RtcSession {
    private final Context context;
    private final FeedPagerEngine feed;
    private final TextureView remoteView;
    private final TextureView localView;
    private final Function1<Boolean, Unit> onConnection;
    private final Function1<Boolean, Unit> onPeer;
    private final Function0<Unit> onTokenNeeded;
    private final Function1<String, Unit> onFailure;
    private final Function2<String, Map<String, ?>, Unit> diagnostic;
    private final Function1<Boolean, Unit> onPeerCameraOff;
    private final Handler mainHandler;
    private final SpeakerStateTracker remoteVideo;
    private final AudioRouteController routing;
    /**
     * Non-null only from the RtcEngine.create call in joinRoom until close; every setter reads it
     * into a local and does nothing while it is null.
     */
    private RtcEngine rtcEngine;
    /**
     * Set in joinRoom once feed.canStartCall has passed, so close calls feed.releaseSession
     * exactly once for each claimed slot, even when joining fails part way.
     */
    private boolean joined;
    /**
     * One-way flag: once close sets it, joinRoom rejects the object and postOnMain drops every
     * pending callback.
     */
    private boolean closed;
    /**
     * Fixed per call from the video argument of joinRoom; it gates all remote-video handling and
     * camera publishing.
     */
    private boolean videoEnabled;
    /**
     * Master gate for buildMediaOptions, false until setVideoEnabled(true), so a freshly joined
     * session neither publishes nor subscribes anything.
     */
    private boolean active;
    private boolean muted;
    /**
     * Starts false, so joinRoom leaves the local camera and preview off unless setPublishing(true)
     * was called first; before join setPublishing only records the flag.
     */
    private boolean localVideoEnabled;

    /**
     * Both routing lambdas read rtcEngine when they run, not at construction, and throw
     * IllegalStateException if no engine exists yet or it has already been released.
     */
    public AgoraSession(
            Context context,
            FeedPagerEngine feed,
            TextureView remoteView,
            TextureView localView,
            Function1<Boolean, Unit> onConnection,
            Function1<Boolean, Unit> onPeer,
            Function0<Unit> onTokenNeeded,
            Function1<String, Unit> onFailure,
            Function2<String, Map<String, ?>, Unit> diagnostic,
            Function1<Boolean, Unit> onPeerCameraOff) {
        this.context = context;
        this.feed = feed;
        this.remoteView = remoteView;
        this.localView = localView;
        this.onConnection = onConnection;
        this.onPeer = onPeer;
        this.onTokenNeeded = onTokenNeeded;
        this.onFailure = onFailure;
        this.diagnostic = diagnostic;
        this.onPeerCameraOff = onPeerCameraOff;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.remoteVideo = new SpeakerStateTracker(onPeerCameraOff);
        this.routing = new AudioRouteController(
                speakerphone -> {
                    RtcEngine engine = rtcEngine;
                    if (engine == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    return engine.setDefaultAudioRoutetoSpeakerphone(speakerphone);
                },
                speakerphone -> {
                    RtcEngine engine = rtcEngine;
                    if (engine == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    return engine.setEnableSpeakerphone(speakerphone);
                },
                diagnostic);
    }

    // 把所有 Agora 回调转换成一个主线程任务，并在执行前再确认 session 没有被关闭。
    private void postOnMain(Runnable block) {
        // closed is checked when the task runs, not when it is posted, because close can happen
        // between the SDK callback and the main-thread turn.
        mainHandler.post(() -> {
            if (!closed) {
                block.run();
            }
        });
    }

    /**
     * Agora calls signal failure with negative codes; zero and positive values pass. For example,
     * a return of -2 throws with the code in the message.
     */
    private void checkResult(int code) {
        if (code < 0) {
            throw new IllegalStateException("音视频操作失败（" + code + "）");
        }
    }

    // 发布摄像头需要本次是视频通话（videoEnabled）且本地摄像头已开启（localVideoEnabled）。
    private ChannelMediaOptions buildMediaOptions() {
        // Worked case: active true, muted false, videoEnabled true, localVideoEnabled false gives
        // microphone published, camera not published, and audio and video both subscribed. With
        // active false, every flag is false.
        ChannelMediaOptions options = new ChannelMediaOptions();
        options.channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
        options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
        options.publishMicrophoneTrack = active && !muted;
        options.publishCameraTrack = active && videoEnabled && localVideoEnabled;
        options.autoSubscribeAudio = active;
        options.autoSubscribeVideo = active && videoEnabled;
        return options;
    }

    // 原样重新抛出异常，包括 RtcEngine.create 声明的受检异常。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable throwable) throws T {
        // The unchecked cast is erased at runtime, so the original throwable leaves unchanged,
        // without being wrapped; callers pick RuntimeException for T so nothing has to be
        // declared.
        throw (T) throwable;
    }

    @Override
    public void joinRoom(String appId, String channel, String token, int uid, boolean video) {
        // A call from any thread other than the main looper fails before any state changes.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Check failed.");
        }
        // A second join, a join after close, a uid of 0 or a blank appId is rejected before the
        // feed slot is claimed.
        if (rtcEngine != null || closed || uid == 0 || StringsKt.isBlank(appId)) {
            throw new IllegalStateException("Check failed.");
        }
        if (!feed.canStartCall()) {
            throw new IllegalStateException("另一个通话正在使用音视频");
        }
        // Set before anything that can throw, so the catch block's close still gives the slot back
        // to feed.
        joined = true;
        videoEnabled = video;
        // Agora 在 SDK 线程回调；这里统一切回主线程。
        IRtcEngineEventHandler handler = new IRtcEngineEventHandler() {
            @Override
            public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
                postOnMain(() -> {
                    diagnostic.invoke(
                            "onJoinChannelSuccess",
                            MapsKt.mapOf(
                                    TuplesKt.to("channel", channel),
                                    TuplesKt.to("rtc_uid", uid & 0xffffffffL),
                                    TuplesKt.to("sdk_elapsed_ms", elapsed)));
                    // The speaker route is applied again each time the channel is joined, and only
                    // then is the connection reported as up.
                    routing.enableSpeakerphone();
                    onConnection.invoke(Boolean.TRUE);
                });
            }

            @Override
            public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
                postOnMain(() -> {
                    diagnostic.invoke(
                            "onRejoinChannelSuccess",
                            MapsKt.mapOf(
                                    TuplesKt.to("channel", channel),
                                    TuplesKt.to("rtc_uid", uid & 0xffffffffL),
                                    TuplesKt.to("sdk_elapsed_ms", elapsed)));
                    routing.enableSpeakerphone();
                    onConnection.invoke(Boolean.TRUE);
                });
            }

            @Override
            public void onUserJoined(int remoteUid, int elapsed) {
                postOnMain(() -> {
                    diagnostic.invoke(
                            "onUserJoined",
                            MapsKt.mapOf(
                                    TuplesKt.to("remote_uid", remoteUid & 0xffffffffL),
                                    TuplesKt.to("sdk_elapsed_ms", elapsed)));
                    // Audio-only calls skip binding remoteView and the remoteVideo tracking, but
                    // still report the peer.
                    if (videoEnabled) {
                        remoteVideo.claim(remoteUid);
                        RtcEngine engine = rtcEngine;
                        if (engine != null) {
                            engine.setupRemoteVideo(
                                    new VideoCanvas(
                                            remoteView,
                                            VideoCanvas.RENDER_MODE_HIDDEN,
                                            remoteUid));
                        }
                    }
                    onPeer.invoke(Boolean.TRUE);
                });
            }

            @Override
            public void onUserOffline(int remoteUid, int reason) {
                postOnMain(() -> {
                    diagnostic.invoke(
                            "onUserOffline",
                            MapsKt.mapOf(
                                    TuplesKt.to("remote_uid", remoteUid & 0xffffffffL),
                                    TuplesKt.to("reason", reason)));
                    // The peer is reported gone before the tracker drops its uid.
                    onPeer.invoke(Boolean.FALSE);
                    if (videoEnabled) {
                        remoteVideo.release(remoteUid);
                    }
                });
            }

            @Override
            public void onUserEnableLocalVideo(int remoteUid, boolean enabled) {
                postOnMain(() -> {
                    diagnostic.invoke(
                            "onUserEnableLocalVideo",
                            MapsKt.mapOf(
                                    TuplesKt.to("remote_uid", remoteUid & 0xffffffffL),
                                    TuplesKt.to("enabled", enabled)));
                    if (videoEnabled) {
                        // remoteVideo.onSpeaking receives the negated enabled flag here;
                        // onUserMuteVideo below passes muted unchanged, so both mean true when the
                        // remote video is off.
                        remoteVideo.onSpeaking(remoteUid, !enabled);
                    }
                });
            }

            @Override
            public void onUserMuteVideo(int remoteUid, boolean muted) {
                postOnMain(() -> {
                    diagnostic.invoke(
                            "onUserMuteVideo",
                            MapsKt.mapOf(
                                    TuplesKt.to("remote_uid", remoteUid & 0xffffffffL),
                                    TuplesKt.to("muted", muted)));
                    if (videoEnabled) {
                        remoteVideo.onSpeaking(remoteUid, muted);
                    }
                });
            }

            @Override
            public void onUserEnableVideo(int remoteUid, boolean enabled) {
                postOnMain(() -> {
                    diagnostic.invoke(
                            "onUserEnableVideo",
                            MapsKt.mapOf(
                                    TuplesKt.to("remote_uid", remoteUid & 0xffffffffL),
                                    TuplesKt.to("enabled", enabled)));
                    if (videoEnabled) {
                        remoteVideo.onSpeaking(remoteUid, !enabled);
                    }
                });
            }

            @Override
            public void onRemoteVideoStateChanged(int remoteUid, int state, int reason, int elapsed) {
                postOnMain(() -> {
                    diagnostic.invoke(
                            "onRemoteVideoStateChanged",
                            MapsKt.mapOf(
                                    TuplesKt.to("remote_uid", remoteUid & 0xffffffffL),
                                    TuplesKt.to("state", state),
                                    TuplesKt.to("reason", reason),
                                    TuplesKt.to("sdk_elapsed_ms", elapsed)));
                    if (videoEnabled) {
                        remoteVideo.onStatus(remoteUid, state, reason);
                    }
                });
            }

            @Override
            public void onRequestToken() {
                postOnMain(() -> {
                    // A request for a token, a warning that it will expire, and the token errors
                    // in onError all reach onTokenNeeded; the caller is expected to answer through
                    // setToken.
                    diagnostic.invoke("onRequestToken", MapsKt.emptyMap());
                    onTokenNeeded.invoke();
                });
            }

            @Override
            public void onTokenPrivilegeWillExpire(String token) {
                postOnMain(() -> {
                    diagnostic.invoke("onTokenPrivilegeWillExpire", MapsKt.emptyMap());
                    onTokenNeeded.invoke();
                });
            }

            @Override
            public void onConnectionStateChanged(int state, int reason) {
                postOnMain(() -> {
                    String stateName;
                    // The name is only for the log; the second switch decides what happens.
                    switch (state) {
                        case Constants.CONNECTION_STATE_DISCONNECTED:
                            stateName = "DISCONNECTED";
                            break;
                        case Constants.CONNECTION_STATE_CONNECTING:
                            stateName = "CONNECTING";
                            break;
                        case Constants.CONNECTION_STATE_CONNECTED:
                            stateName = "CONNECTED";
                            break;
                        case Constants.CONNECTION_STATE_RECONNECTING:
                            stateName = "RECONNECTING";
                            break;
                        case Constants.CONNECTION_STATE_FAILED:
                            stateName = "FAILED";
                            break;
                        default:
                            stateName = "UNKNOWN";
                            break;
                    }
                    diagnostic.invoke(
                            "onConnectionStateChanged",
                            MapsKt.mapOf(
                                    TuplesKt.to("state", state),
                                    TuplesKt.to("state_name", stateName),
                                    TuplesKt.to("reason", reason)));
                    // CONNECTING and unrecognised states are only logged. DISCONNECTED,
                    // RECONNECTING and FAILED reset the audio route and report the connection as
                    // down, and a later CONNECTED restores the speakerphone.
                    switch (state) {
                        case Constants.CONNECTION_STATE_CONNECTED:
                            routing.enableSpeakerphone();
                            onConnection.invoke(Boolean.TRUE);
                            break;
                        case Constants.CONNECTION_STATE_DISCONNECTED:
                        case Constants.CONNECTION_STATE_RECONNECTING:
                        case Constants.CONNECTION_STATE_FAILED:
                            routing.reset();
                            onConnection.invoke(Boolean.FALSE);
                            break;
                        default:
                            break;
                    }
                });
            }

            @Override
            public void onError(int error) {
                postOnMain(() -> {
                    diagnostic.invoke("onError", MapsKt.mapOf(TuplesKt.to("code", error)));
                    // Errors not listed here are only logged and do not end the call.
                    switch (error) {
                        case Constants.ERR_TOKEN_EXPIRED:
                        case Constants.ERR_INVALID_TOKEN:
                            onTokenNeeded.invoke();
                            break;
                        case Constants.ERR_INVALID_APP_ID:
                        case 102: // 频道名无效
                            onFailure.invoke("音视频初始化失败（" + error + "）");
                            break;
                        default:
                            break;
                    }
                });
            }
        };

        try {
            // The engine is stored before the null check so that close can destroy whatever was
            // created if any later step throws.
            RtcEngine engine = RtcEngine.create(RtcEngineConfigs.buildEngineConfig(context, appId, handler));
            rtcEngine = engine;
            if (engine == null) {
                throw new IllegalStateException("Required value was null.");
            }

            checkResult(engine.enableAudio());
            // Runs after enableAudio so the routing lambdas find a non-null engine.
            routing.restoreDefaultRoute();
            if (videoEnabled) {
                checkResult(engine.enableVideo());
                // enableLocalVideo is called even when localVideoEnabled is false, so the camera
                // stays off at join unless setPublishing(true) came first.
                checkResult(engine.enableLocalVideo(localVideoEnabled));
                // The local canvas is bound to our own uid; the remote canvas is bound later in
                // onUserJoined.
                checkResult(engine.setupLocalVideo(new VideoCanvas(localView, VideoCanvas.RENDER_MODE_HIDDEN, uid)));
                if (localVideoEnabled) {
                    checkResult(engine.startPreview());
                }
            }
            // The options come from the current flags, so with active still false the join neither
            // publishes nor subscribes.
            int joinCode = engine.joinChannel(token, channel, uid, buildMediaOptions());
            diagnostic.invoke("joinChannel_return", MapsKt.mapOf(TuplesKt.to("code", joinCode)));
            checkResult(joinCode);
        } catch (Exception exception) {
            diagnostic.invoke(
                    "join_failed",
                    MapsKt.mapOf(
                            TuplesKt.to("message", exception.getMessage()),
                            TuplesKt.to("exception", exception.getClass().getName()),
                            TuplesKt.to("stack_trace", ExceptionsKt.stackTraceToString(exception))));
            close();
            AgoraSession.<RuntimeException>rethrow(exception);
        }
    }

    @Override
    public void leaveRoom() {
        // Does nothing before join or after close, when no engine exists; a negative return code
        // throws.
        RtcEngine engine = rtcEngine;
        if (engine != null) {
            checkResult(engine.leaveChannel());
        }
    }

    @Override
    public void setPublishing(boolean on) {
        // Recorded first so a later joinRoom or buildMediaOptions uses it even when no engine
        // exists yet.
        localVideoEnabled = on;
        RtcEngine engine = rtcEngine;
        if (engine != null) {
            checkResult(engine.enableLocalVideo(on));
            // 预览与发布由同一个开关控制。
            checkResult(on ? engine.startPreview() : engine.stopPreview());
            // publishCameraTrack also needs active and videoEnabled, so turning this on in an
            // audio-only call starts the preview but publishes no camera.
            checkResult(engine.updateChannelMediaOptions(buildMediaOptions()));
        }
    }

    @Override
    public void setAudioEnabled(boolean on) {
        // Goes straight to the routing controller, which reaches the engine through the
        // constructor lambdas; calling it while rtcEngine is null ends in their
        // IllegalStateException if the controller uses them.
        routing.setSpeakerphone(on);
    }

    @Override
    public void mute(boolean on) {
        // As with setPublishing, the flag is stored even without an engine and takes effect at
        // join.
        muted = on;
        RtcEngine engine = rtcEngine;
        if (engine != null) {
            checkResult(engine.updateChannelMediaOptions(buildMediaOptions()));
        }
    }

    @Override
    public void setVideoEnabled(boolean on) {
        // Returning early on an unchanged value avoids a redundant options update and diagnostic
        // entry.
        if (active == on) {
            return;
        }
        active = on;
        RtcEngine engine = rtcEngine;
        if (engine != null) {
            int updateCode = engine.updateChannelMediaOptions(buildMediaOptions());
            diagnostic.invoke(
                    "media_options",
                    MapsKt.mapOf(
                            TuplesKt.to("active", active),
                            TuplesKt.to("publish_audio", active && !muted),
                            TuplesKt.to("publish_video", active && videoEnabled && localVideoEnabled),
                            TuplesKt.to("code", updateCode)));
            checkResult(updateCode);
        }
    }

    @Override
    public void setToken(String token) {
        RtcEngine engine = rtcEngine;
        if (engine != null) {
            // Before join or after close the new token is silently ignored because no engine
            // exists.
            int renewCode = engine.renewToken(token);
            diagnostic.invoke("renewToken_return", MapsKt.mapOf(TuplesKt.to("code", renewCode)));
            checkResult(renewCode);
        }
    }

    @Override
    public void close() {
        // Same main-thread rule as joinRoom, because SDK teardown and feed release are not
        // synchronised.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Check failed.");
        }
        // 离开房间和销毁引擎都只能做一次。
        if (closed) {
            return;
        }
        // Set before anything else so callbacks already queued by postOnMain are dropped while
        // teardown runs.
        closed = true;
        // Runs while rtcEngine is still set, so if the controller calls back into the routing
        // lambdas it does not hit their null check.
        routing.reset();
        RtcEngine engine = rtcEngine;
        // Cleared before teardown, so setters called during or after close become no-ops instead
        // of touching a dying engine.
        rtcEngine = null;
        if (engine != null) {
            try {
                // 顺序是：先收摄像头/麦克风 -> 停预览 -> 离开 RTC -> 销毁全局引擎。
                engine.muteLocalAudioStream(true);
                engine.muteLocalVideoStream(true);
                engine.stopPreview();
                diagnostic.invoke("leaveChannel_return", MapsKt.mapOf(TuplesKt.to("code", engine.leaveChannel())));
            } catch (Throwable ignored) {
                // 离开失败时仍继续销毁引擎。
            }
            // Static call that releases the SDK's engine instance; it runs even if leaving failed.
            RtcEngine.destroy();
            diagnostic.invoke("rtc_destroyed", MapsKt.emptyMap());
        }
        // Only joins that passed the feed check release the slot, so a close without a join never
        // calls releaseSession.
        if (joined) {
            joined = false;
            feed.releaseSession();
        }
    }
}
