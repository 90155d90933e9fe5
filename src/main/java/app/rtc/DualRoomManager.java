/*
 * Keeps several Agora RTC channel connections joined at once, one room slot each, and chooses
 * which one renders and plays audio. Callers join or reuse rooms with joinRoom. promoteToPrimary
 * then makes one room active and suspends the others to video-only with hard-muted audio. SDK
 * callbacks from each slot's own handler are posted to mainHandler and dropped unless that slot is
 * still the map's entry and, where captured, its generation still matches. The LinkedHashMap order
 * doubles as recency, which eviction and findNextRoom read. CanvasRegistry and viewRoomIndex track
 * which slot owns each TextureView.
 */
package app.rtc;

import android.os.Handler;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.VideoCanvas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * 双房间快速切换管理器。
 * <p>
 * 支持多房间槽位轮转与预加载：
 * <ul>
 *   <li>维护 N 个 {@link RoomSlot}（每个房间不同 uid / token）预加入 RTC 信道。</li>
 *   <li>同一时刻只让当前 <b>active</b> 房间出声，其它房间全部静音。</li>
 *   <li>切换时通过 UID-canvas 绑定把已认领的 TextureView 直接挂到新 active 房间。</li>
 *   <li>{@link IRtcEngineEventHandler} 回调在 SDK 线程触发，统一投递回主线程后再更新内部状态。</li>
 * </ul>
 */
public final class DualRoomManager {
    public static final Companion Companion = new Companion();

    /**
     * Delay in milliseconds before the check posted by scheduleRebind runs. If a canvas change or
     * release bumps the slot's generation in the meantime, the check finds a mismatch and does
     * nothing.
     */
    private static final long REBIND_DELAY_MS = 48L;

    // ─────────────────────────────── 实例状态 ────────────────
    /** 用于把回调和延迟任务投递到主线程。 */
    public final Handler mainHandler;

    /** 槽位数量上限，达到后淘汰旧槽位。 */
    public final int maxSlots;

    /** 当前活跃房间 id，决定谁被渲染和音频出声。 */
    public String activeRoomId;

    /** 与房间ID对应的槽位。 */
    public final LinkedHashMap<String, RoomSlot> slots = new LinkedHashMap<String, RoomSlot>();

    /** canvas 唯一归属维护。 */
    public final CanvasRegistry canvasRegistry = new CanvasRegistry();

    /** 最近一次 claim 结果快照，用于跨 slot 识别"canvas 从 old → new"。 */
    public final IdentityHashMap<TextureView, String> viewRoomIndex = new IdentityHashMap<TextureView, String>();

    /** 当前 RtcEngine 引用快照。 */
    public RtcEngineEx engine;

    /** 追踪调用逻辑时用于记录操作动作的回调。 */
    public final Function2<String, String, Unit> trace;

    /** 记录调试日志信息的回调。 */
    public final Function1<String, Unit> log;

    /** 整体音量总开关。 */
    public boolean audioEnabled = true;

    /** 用户首帧回调。 */
    public Function2<String, Integer, Unit> firstFrameCallback;

    /** 用户首音回调。 */
    public Function2<String, Integer, Unit> firstAudioCallback;

    /**
     * 构造 双房间快速切换管理器。
     *
     * @param mainHandler Agora 回调分发到的主线程 Handler
     * @param maxSlots    槽位数量上限
     * @param trace       追踪调用逻辑时用于记录操作动作的回调
     * @param acceptLog   记录调试日志的回调
     */
    public DualRoomManager(@NonNull Handler mainHandler,
                           int maxSlots,
                           @NonNull Function2<String, String, Unit> trace,
                           @NonNull Function1<String, Unit> acceptLog) {
        // Only stores the collaborators. No engine is known yet, so binds and scheduled work are
        // no-ops until a join or setEngine supplies one.
        this.mainHandler = mainHandler;
        this.maxSlots = maxSlots;
        this.trace = trace;
        this.log = acceptLog;
        this.audioEnabled = true;
    }

    /**
     * 设置 首帧回调。
     * <p>当房间首帧渲染完成时触发。
     *
     * @param callback 当首帧到达时触发的回调，参数依次为 roomId、uid
     */
    public void setFirstFrameCallback(@Nullable Function2<String, Integer, Unit> callback) {
        this.firstFrameCallback = callback;
    }

    /**
     * 获取首帧回调。
     *
     * @return 首帧回调
     */
    @Nullable
    public Function2<String, Integer, Unit> getFirstFrameCallback() {
        return firstFrameCallback;
    }

    /**
     * 设置 首音回调。
     * <p>当房间首段音频到达时触发。
     *
     * @param callback 当首段音频到达时触发的回调，参数依次为 roomId、uid
     */
    public void setFirstAudioCallback(@Nullable Function2<String, Integer, Unit> callback) {
        this.firstAudioCallback = callback;
    }

    /**
     * 获取首音回调。
     *
     * @return 首音回调
     */
    @Nullable
    public Function2<String, Integer, Unit> getFirstAudioCallback() {
        return firstAudioCallback;
    }

    // ──────────────────────────────────────────────────────────
    //  对外：生命周期
    // ──────────────────────────────────────────────────────────

    /**
     * 设置Engine的对应值。
     *
     * @param engine RTC 引擎实例
     */
    public void setEngine(@Nullable RtcEngineEx engine) { this.engine = engine; }

    /**
     * 获取当前 RTC 引擎。
     *
     * @return RTC 引擎实例
     */
    @Nullable
    public RtcEngineEx getEngine() { return engine; }

    /**
     * 设置播放是否启用。
     *
     * @param enabled 是否启用
     */
    public void setAudioEnabled(boolean enabled) { this.audioEnabled = enabled; }

    /**
     * 加入或复用指定房间，并把画布绑定到房间槽位。
     *
     * @param engine 房间操作引擎
     * @param roomId 待加入或复用的房间 ID
     * @param channel 房间频道名
     * @param token 房间 Token
     * @param localUid 当前用户 UID
     * @param requestUid 期望订阅的房间内用户 UID
     * @param requestHostUid 期望目标房间内用户 UID
     * @param targetView 用于渲染并复用的房间画布
     * @param keepRoomIds 淘汰槽位时需要保留的房间 ID
     * @return Agora joinChannel 的返回码，0 表示成功；复用已存在槽位时返回 0
     */
    public int joinRoom(@NonNull RtcEngineEx engine,
                        @NonNull String roomId,
                        @NonNull String channel,
                        @NonNull String token,
                        int localUid,
                        int requestUid,
                        int requestHostUid,
                        @NonNull TextureView targetView,
                        @NonNull Set<String> keepRoomIds) {
        // Stores the engine first because bindVideo, scheduled rebinds and posted callbacks read
        // the field rather than a parameter, and they must use the same instance as this join.
        setEngine(engine);

        // Reuse path: an existing slot is kept only when SlotGuards accepts its room, channel and
        // join state for this request. The slot then moves to the end of the recency order and
        // receives the canvas and the new host UID. No new join is issued.
        RoomSlot existing = slots.get(roomId);
        if (existing != null && SlotGuards.canReuseSlot(
                existing.getRoomId(),
                existing.getChannel(),
                existing.getJoinState(),
                roomId,
                channel)) {
            touchRoom(roomId);
            // claimCanvas returns true when the canvas changed, and in that case it has reset the
            // slot's generation and first-frame flag. Below, that slot gets a hard bind plus a
            // delayed rebind check instead of a plain bind.
            boolean rebind = claimCanvas(engine, existing, targetView);
            existing.setHostUid(requestHostUid);
            // A joined slot whose video is off or whose audio is on is reset to video-only; audio
            // opens later through promotion or enableAudioAfterVideo. Example: video=false,
            // audio=false gives true and triggers the update, while video=true, audio=false skips
            // it.
            if (existing.getJoinState() == JoinState.JOINED
                    && (!existing.isVideoSubscribed() || existing.isAudioSubscribed())) {
                updateSubscriptions(engine, existing, true, false, "preload_upgrade_warm");
            }
            // Applies the same mute rule as a fresh preload, so a reused room that is not active
            // stays silent.
            muteIfInactive(engine, existing, "preload_reuse");
            // 命中复用时若 UID 已就绪，立即绑定画布
            if (UidValidator.isValid(existing.getRemoteUid())) {
                if (rebind) {
                    bindVideoHard(existing, existing.getRemoteUid());
                    scheduleRebind(existing, existing.getRemoteUid());
                } else {
                    bindVideo(existing, existing.getRemoteUid());
                }
            }
            log.invoke("RTC_DUAL_JOIN room=" + roomId + " code=0 reuse=1 state="
                    + existing.getJoinState() + " localUid=" + existing.getLocalUid());
            return 0;
        }

        // Frees capacity before creating a slot. The protected set is the caller's keep set minus
        // this room, plus the current active room. Example: maxSlots 2, slots [A, B], active A,
        // keep {B}. The protected set is {A, B}, so no unprotected key exists and the fallback
        // evicts B, the first non-active room, leaving space for the new slot.
        evictRooms(engine, SetsKt.plus(
                SetsKt.minus(keepRoomIds, roomId),
                parseRoomIds(activeRoomId)
        ));
        // A slot that exists but failed the reuse guard is fully left and removed first, so the
        // new slot does not share its room id with an old connection.
        if (existing != null) {
            releaseRoom(engine, roomId, "rejoin");
        }

        // Each slot owns its own RtcConnection, built from the channel and local UID. Every Ex
        // call for this room passes that connection.
        RtcConnection connection = new RtcConnection();
        connection.channelId = channel;
        connection.localUid = localUid;
        // The slot starts JOINING with remote UID 0, generation 0 and no view; claimCanvas sets
        // the view right after.
        RoomSlot slot = new RoomSlot(roomId, channel, connection, requestHostUid, localUid, null,
                JoinState.JOINING, 0, false, false, false, null,
                0, false);
        // The handler captures this exact slot instance, so callbacks for a replaced or released
        // slot can be told apart by comparing identity with the map's entry.
        slot.setEventHandler(createEventHandler(slot));
        // The slot goes into the map before joinChannelEx, so callbacks posted soon after the join
        // find it registered.
        slots.put(roomId, slot);
        claimCanvas(engine, slot, targetView);
        touchRoom(roomId);
        ChannelMediaOptions opts = new ChannelMediaOptions();
        opts.channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
        opts.clientRoleType = 2; // 观众
        // The room is joined with video auto-subscribed, audio off and nothing published. The
        // flags stored on the slot below mirror these options, so later updateSubscriptions
        // decisions start from them.
        opts.autoSubscribeVideo = true;
        opts.autoSubscribeAudio = false;
        opts.publishCameraTrack = false;
        opts.publishMicrophoneTrack = false;
        opts.audienceLatencyLevel = 1;
        slot.setVideoSubscribed(true);
        slot.setAudioSubscribed(false);

        // joinChannelEx returns a code at once. JOINED is only set later, by onJoinChannelSuccess
        // in this slot's handler.
        int code = engine.joinChannelEx(token, connection, opts, slot.getEventHandler());
        muteIfInactive(engine, slot, "preload_requested");
        trace.invoke("ex.join", "room=" + roomId + " code=" + code
                + " localUid=" + localUid + " reqUid=" + requestUid);
        log.invoke("RTC_DUAL_JOIN room=" + roomId + " code=" + code
                + " localUid=" + localUid + " reqUid=" + requestUid);
        // A failed join is rolled back only if this slot is still the map's entry, so a slot that
        // has already been replaced is not removed. The generation bump makes pending posted work
        // for the slot stale.
        if (code != 0 && slots.get(roomId) == slot) {
            slots.remove(roomId);
            canvasRegistry.release(slot);
            slot.setJoinState(JoinState.LEAVING);
            slot.setGeneration(slot.getGeneration() + 1);
            slot.setFirstFrame(false);
            slot.setView(null);
        }
        return code;
    }

    /**
     * 升级目标房间为主房间，并让其它房间降级为预热或静音状态。
     *
     * @param engine 房间操作引擎
     * @param roomId 即将成为主房间的房间 ID
     * @return true 表示已升级为主房间；false 表示目标房间不可用
     */
    public boolean promoteToPrimary(@NonNull RtcEngineEx engine, @NonNull String roomId) {
        // Promotion needs a slot that is JOINED and holds a bound canvas. Each failure returns
        // false, logs a reason and changes nothing.
        RoomSlot slot = slots.get(roomId);
        if (slot == null) {
            log.invoke("RTC_PROMOTE_FAIL reason=no_slot room=" + roomId);
            return false;
        }
        if (slot.getJoinState() != JoinState.JOINED) {
            log.invoke("RTC_PROMOTE_FAIL reason=not_joined room=" + roomId);
            return false;
        }
        if (getBoundView(slot) == null) {
            log.invoke("RTC_PROMOTE_FAIL reason=no_canvas room=" + roomId);
            return false;
        }

        setEngine(engine);
        // The previous active id is captured before activeRoomId is replaced at the end, so step 1
        // can still demote it.
        String primary = activeRoomId;
        touchRoom(roomId);

        // Fast path when the room is already active with both streams subscribed: only the other
        // rooms are suspended. If audio is globally disabled, the active room itself is suspended
        // to video-only and muted. True is still returned because the room stays active.
        if (Intrinsics.areEqual(activeRoomId, roomId)
                && slot.isVideoSubscribed() && slot.isAudioSubscribed()) {
            muteWarmRooms(engine);
            if (!audioEnabled) {
                suspendRoom(engine, slot, "feed_hide_active");
                log.invoke("RTC_PROMOTE_SECONDARY room=" + roomId + " uid=" + slot.getRemoteUid()
                        + " mode=already_active_paused frame=" + (slot.isFirstFrame() ? 1 : 0) + " audio=0");
                return true;
            }
            log.invoke("RTC_PROMOTE_SECONDARY room=" + roomId + " uid=" + slot.getRemoteUid()
                    + " mode=already_active frame=" + (slot.isFirstFrame() ? 1 : 0) + " audio=1");
            log.invoke("RTC_AUDIO_READY room=" + roomId + " uid=" + slot.getRemoteUid() + " via=already_active");
            return true;
        }

        // 1) demote previous primary
        if (primary != null && !primary.isEmpty() && !Intrinsics.areEqual(primary, roomId)) {
            RoomSlot old = slots.get(primary);
            if (old != null) {
                suspendRoom(engine, old, "demote_warm");
                log.invoke("RTC_SWITCH_SUB demote_warm room=" + primary + " uid=" + old.getRemoteUid());
            }
        }

        // 2) demote other warm rooms that still hold audio or a UID
        for (Map.Entry<String, RoomSlot> entry : slots.entrySet()) {
            String id = entry.getKey();
            RoomSlot warm = entry.getValue();
            if (Intrinsics.areEqual(id, roomId) || Intrinsics.areEqual(id, primary)) {
                continue;
            }
            // Other rooms are suspended only if they still subscribe audio or hold a UID that
            // UidValidator accepts. Rooms with neither are left unchanged.
            if (warm.isAudioSubscribed() || UidValidator.isValid(warm.getRemoteUid())) {
                suspendRoom(engine, warm, "demote_warm");
            }
        }

        // 3) ensure target UID if host already known
        if (!UidValidator.isValid(slot.getRemoteUid()) && UidValidator.isValid(slot.getHostUid())) {
            slot.setRemoteUid(slot.getHostUid());
        }

        // Audio opens now only if a frame was already seen and audio is globally enabled. Example:
        // with firstFrame=false, warmReady is false and audio stays hard-muted.
        // enableAudioAfterVideo opens it once a first-frame path runs for this now-active room.
        boolean warmReady = slot.isFirstFrame() && audioEnabled;
        // 4) switch-sub: target video on; audio on only if warmed
        updateSubscriptions(engine, slot, true, warmReady, "switch_sub");
        // Explicitly unmutes the target's remote video. SDK exceptions are swallowed, so promotion
        // always continues to the audio step and the bind.
        if (UidValidator.isValid(slot.getRemoteUid())) {
            try {
                engine.muteRemoteVideoStreamEx(slot.getRemoteUid(), false, slot.getConnection());
            } catch (Throwable ignored) {
            }
        }
        if (warmReady) {
            if (UidValidator.isValid(slot.getRemoteUid())) {
                try {
                    engine.muteRemoteAudioStreamEx(slot.getRemoteUid(), false, slot.getConnection());
                } catch (Throwable ignored) {
                }
                // Per-user playback volume goes back to 100 here, undoing the 0 that hardMuteAudio
                // sets.
                adjustUserVolume(engine, slot, 100, "switch_sub");
            }
            try {
                engine.muteAllRemoteAudioStreamsEx(false, slot.getConnection());
            } catch (Throwable ignored) {
            }
        } else {
            hardMuteAudio(engine, slot, "switch_sub_wait_frame");
        }

        // The hard bind (unbind, then bind) attaches the claimed TextureView to the target UID on
        // this room's connection. Without a valid UID nothing is bound until a user-joined,
        // video-state or frame callback supplies one.
        if (UidValidator.isValid(slot.getRemoteUid())) {
            bindVideoHard(slot, slot.getRemoteUid());
        }

        // activeRoomId is assigned only after the target is fully set up. From then on, posted
        // callbacks for this room are evaluated with it as the active room by
        // enableAudioAfterVideo and muteIfInactive.
        activeRoomId = roomId;
        log.invoke("RTC_PROMOTE_SECONDARY room=" + roomId + " uid=" + slot.getRemoteUid()
                + " mode=switch_sub primaryWas=" + (primary == null ? "" : primary)
                + " frame=" + (slot.isFirstFrame() ? 1 : 0) + " audio=" + (warmReady ? 1 : 0));
        if (warmReady) {
            log.invoke("RTC_AUDIO_READY room=" + roomId + " uid=" + slot.getRemoteUid() + " via=switch_sub_warm");
        }
        return true;
    }

    /**
     * nudge 视频。
     *
     * @param engine engine
     * @param roomId 房间 ID
     * @return 当前行为结果
     */
    public boolean nudgeVideo(@NonNull RtcEngineEx engine, @NonNull String roomId) {
        // Re-enables video for a joined room and keeps its audio subscription flag as it is. The
        // UID is the remote UID, else the host UID, else 0. The method returns false if
        // UidValidator rejects the chosen value.
        RoomSlot slot = slots.get(roomId);
        if (slot == null || slot.getJoinState() != JoinState.JOINED) {
            return false;
        }
        setEngine(engine);
        if (!slot.isVideoSubscribed()) {
            updateSubscriptions(engine, slot, true, slot.isAudioSubscribed(), "nudge_video");
        }
        int uid;
        if (UidValidator.isValid(slot.getRemoteUid())) {
            uid = slot.getRemoteUid();
        } else if (UidValidator.isValid(slot.getHostUid())) {
            uid = slot.getHostUid();
        } else {
            uid = 0;
        }
        if (!UidValidator.isValid(uid)) {
            return false;
        }
        // The chosen UID is stored so later binds and mutes target it. The explicit video unmute
        // and the hard bind then reattach the canvas.
        slot.setRemoteUid(uid);
        try {
            engine.muteRemoteVideoStreamEx(uid, false, slot.getConnection());
        } catch (Throwable ignored) {
        }
        bindVideoHard(slot, uid);
        log.invoke("RTC_NUDGE_VIDEO room=" + roomId + " uid=" + uid + " frame=" + (slot.isFirstFrame() ? 1 : 0));
        return true;
    }

    /**
     * 标记房间已出首帧并绑定画布。
     *
     * @param roomId 房间 ID
     * @param uid 远端 UID；无效时回退到已知的远端或主播 UID
     * @param via 触发来源
     * @return true 表示已标记
     */
    public boolean markFirstFrame(@NonNull String roomId, int uid, @NonNull String via) {
        // Marks a first frame from an outside signal. The slot must be joined with a bound canvas,
        // and the SYNTHESIZED guard must be open for its synthesized flag. Otherwise the method
        // returns false and changes nothing.
        RoomSlot slot = slots.get(roomId);
        if (slot == null) {
            return false;
        }
        if (slot.getJoinState() == JoinState.JOINED && getBoundView(slot) != null) {
            if (!SlotGuards.isGuardOpen(GuardReason.SYNTHESIZED, slot.isSynthesized())) {
                log.invoke("RTC_FRAME_REVEAL_BLOCK room=" + roomId + " via=" + via + " reason=recycled_canvas");
                return false;
            }
            // An invalid uid argument falls back to the slot's remote UID, then to its host UID.
            // If neither passes UidValidator, the method returns false before anything is stored.
            if (!UidValidator.isValid(uid)) {
                if (UidValidator.isValid(slot.getRemoteUid())) {
                    uid = slot.getRemoteUid();
                } else {
                    if (!UidValidator.isValid(slot.getHostUid())) {
                        return false;
                    }
                    uid = slot.getHostUid();
                }
            }
            slot.setRemoteUid(uid);
            // hadFirstFrame makes the log line and firstFrameCallback fire only on the
            // false-to-true transition. Repeated calls still rebind and return true.
            boolean hadFirstFrame = slot.isFirstFrame();
            slot.setFirstFrame(true);
            bindVideo(slot, uid);
            if (Intrinsics.areEqual(activeRoomId, roomId)) {
                // Only the active room gets audio opened after its frame; warm rooms stay muted.
                enableAudioAfterVideo(slot);
            }
            if (!hadFirstFrame) {
                log.invoke("RTC_DUAL_FIRST_FRAME room=" + roomId + " uid=" + uid + " via=" + via);
                Function2<String, Integer, Unit> callback = firstFrameCallback;
                if (callback != null) {
                    callback.invoke(roomId, uid);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 恢复当前活跃房的 feed 音频（feed_show_unmute）。
     *
     * @param engine engine
     * @return 当前行为结果
     */
    public boolean restoreFeedAudio(@NonNull RtcEngineEx engine) {
        // Re-opens audio for the active room only when audio is globally enabled and the room is
        // joined with a first frame. Otherwise it returns false and audio stays as it was. Unlike
        // enableAudioAfterVideo, it resends the options even if audio is already subscribed.
        if (!audioEnabled) {
            return false;
        }
        setEngine(engine);
        String primary = activeRoomId;
        if (primary == null) {
            return false;
        }
        RoomSlot slot = slots.get(primary);
        if (slot == null || slot.getJoinState() != JoinState.JOINED || !slot.isFirstFrame()) {
            return false;
        }
        updateSubscriptions(engine, slot, true, true, "feed_show_unmute");
        if (UidValidator.isValid(slot.getRemoteUid())) {
            try {
                engine.muteRemoteAudioStreamEx(slot.getRemoteUid(), false, slot.getConnection());
            } catch (Throwable ignored) {
            }
            adjustUserVolume(engine, slot, 100, "feed_show_unmute");
        }
        try {
            engine.muteAllRemoteAudioStreamsEx(false, slot.getConnection());
        } catch (Throwable ignored) {
        }
        log.invoke("RTC_FEED_AUDIO_RESTORE room=" + primary + " uid=" + slot.getRemoteUid());
        return true;
    }

    /**
     * mute 预热 房间。
     *
     * @param engine engine
     */
    public void muteWarmRooms(@NonNull RtcEngineEx engine) {
        // Suspends every slot except the active one. With no active room, every slot is suspended.
        String primary = activeRoomId;
        for (Map.Entry<String, RoomSlot> entry : slots.entrySet()) {
            String roomId = entry.getKey();
            RoomSlot slot = entry.getValue();
            if (primary != null && Intrinsics.areEqual(roomId, primary)) {
                continue;
            }
            suspendRoom(engine, slot, "mute_warm");
        }
    }

    /**
     * mute 全部 feed。
     *
     * @param engine engine
     */
    public void muteAllFeeds(@NonNull RtcEngineEx engine) {
        // Suspends every slot, including the active one, but leaves activeRoomId set, so
        // restoreFeedAudio can reopen that room later.
        setEngine(engine);
        for (Map.Entry<String, RoomSlot> entry : slots.entrySet()) {
            suspendRoom(engine, entry.getValue(), "feed_hide_mute");
        }
        log.invoke("RTC_FEED_AUDIO_MUTE_ALL count=" + slots.size());
    }

    /**
     * 将 rebind。
     *
     * @param roomId 房间 ID
     * @param targetView 目标View
     * @param force 强制
     * @return 当前行为结果
     */
    public boolean rebind(@NonNull String roomId, @NonNull TextureView targetView, boolean force) {
        // Reattaches a room to a view using the stored engine, and returns false if the slot or
        // the engine is missing. The canvas is claimed before the UID check, so ownership moves
        // even when false is returned for a missing remote UID.
        RoomSlot slot = slots.get(roomId);
        if (slot == null) {
            return false;
        }
        RtcEngineEx eng = engine;
        if (eng == null) {
            return false;
        }
        touchRoom(roomId);
        // sameCanvas must be read before claimCanvas, because afterwards the bound view would
        // always equal targetView.
        boolean sameCanvas = getBoundView(slot) == targetView;
        boolean rebind = claimCanvas(eng, slot, targetView);
        if (!UidValidator.isValid(slot.getRemoteUid())) {
            return false;
        }
        // Skips the bind when nothing changed. Example: force=false, sameCanvas=true,
        // firstFrame=true returns true with no SDK calls. With force=true the same case unmutes
        // and hard-binds again.
        if (!force && sameCanvas && slot.isFirstFrame()) {
            log.invoke("RTC_REBIND skip_same_canvas room=" + roomId);
            return true;
        }
        try {
            if (engine != null) {
                engine.muteRemoteVideoStreamEx(slot.getRemoteUid(), false, slot.getConnection());
            }
        } catch (Throwable ignored) {
        }
        bindVideoHard(slot, slot.getRemoteUid());
        // A delayed rebind check is scheduled only when the canvas changed, because only then were
        // the generation and first-frame flag reset.
        if (rebind) {
            scheduleRebind(slot, slot.getRemoteUid());
        }
        if (force) {
            log.invoke("RTC_REBIND force room=" + roomId + " uid=" + slot.getRemoteUid()
                    + " same=" + (sameCanvas ? 1 : 0));
        }
        return true;
    }

    /**
     * 描述是否 绑定 状态。
     * <p>仅查询，不触发状态迁移。
     *
     * @param roomId 房间 ID
     * @param targetView 目标View
     * @return 是否满足当前判定条件
     */
    public boolean isBoundTo(@NonNull String roomId, @NonNull TextureView targetView) {
        RoomSlot slot = slots.get(roomId);
        if (slot == null) {
            return false;
        }
        // True only when the room passes every isPrimaryReady condition and its bound view is this
        // exact instance.
        return isPrimaryReady(roomId) && getBoundView(slot) == targetView;
    }

    /**
     * 描述是否 Joined 并且 就绪 的状态。
     *
     * @param roomId 房间 ID
     * @return 是否满足当前判定条件
     */
    public boolean isPrimaryReady(@NonNull String roomId) {
        RoomSlot slot = slots.get(roomId);
        if (slot == null) {
            return false;
        }
        // All five conditions must hold. A slot whose canvas another room has taken fails, because
        // getBoundView then returns null.
        return slot.getJoinState() == JoinState.JOINED
                && slot.isFirstFrame()
                && slot.isVideoSubscribed()
                && getBoundView(slot) != null
                && UidValidator.isValid(slot.getRemoteUid());
    }

    /**
     * 获取Remote UID的对应值。
     *
     * @param roomId 房间 ID
     * @return Remote UID的对应值
     */
    public int getRoomUid(@NonNull String roomId) {
        RoomSlot slot = slots.get(roomId);
        // Returns 0 when the room has no slot, the same value a slot holds before any remote user
        // is seen or after that user goes offline.
        return slot == null ? 0 : slot.getRemoteUid();
    }

    /**
     * 获取槽位数量的对应值。
     *
     * @return 槽位数量的对应值
     */
    public int getSlotCount() {
        return slots.size();
    }

    /**
     * 获取Active Room ID的对应值。
     *
     * @return Active Room ID的对应值
     */
    public String getActiveRoomId() {
        return activeRoomId;
    }

    /**
     * 清空Active Room。
     */
    public void clearActiveRoom() {
        activeRoomId = null;
    }

    /**
     * 获取下一个的对应值。
     *
     * @return 下一个的对应值
     */
    public String findNextRoom() {
        // Walks a copy of the keys in recency order and returns the first one that is not active,
        // which is the least recently touched other room. Example: order [A, B, C] with A active
        // returns B. A lone active slot returns null.
        String current = activeRoomId;
        Iterator<String> iterator = CollectionsKt.asSequence(CollectionsKt.toList(slots.keySet())).iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            if (!Intrinsics.areEqual(id, current)) {
                return id;
            }
        }
        return null;
    }

    /**
     * leave 房间。
     *
     * @param engine engine
     * @param roomId 房间 ID
     */
    public void leaveRoom(@NonNull RtcEngineEx engine, @NonNull String roomId) {
        releaseRoom(engine, roomId, "leave");
    }

    /**
     * leave 全部 房间。
     *
     * @param engine engine
     */
    public void leaveAllRooms(@NonNull RtcEngineEx engine) {
        // Iterates over a copy because releaseRoom removes entries. Clearing activeRoomId
        // afterwards also covers an active id that had no slot.
        for (String roomId : CollectionsKt.toList(slots.keySet())) {
            releaseRoom(engine, roomId, "leave_all");
        }
        activeRoomId = null;
    }

    /**
     * 离开除 keepRoomId 以外的所有房间。
     *
     * @param engine engine
     * @param keepRoomId keep 房间 ID
     */
    public void leaveOtherRooms(@NonNull RtcEngineEx engine, @Nullable String keepRoomId) {
        // Collects the ids first and releases them afterwards, because releaseRoom changes the map
        // during the loop. A null keepRoomId releases every slot.
        Collection<String> others = new ArrayList<String>();
        for (String roomId : slots.keySet()) {
            if (!Intrinsics.areEqual(roomId, keepRoomId)) {
                others.add(roomId);
            }
        }
        for (String roomId : CollectionsKt.toList(others)) {
            releaseRoom(engine, roomId, "cancel_warm");
        }
    }

    /**
     * release 房间。
     *
     * @param ex ex
     * @param roomId 房间 ID
     * @param reason 原因
     */
    public void releaseRoom(RtcEngineEx ex, String roomId, String reason) {
        // Removing the slot from the map first makes every posted callback for it bail out, since
        // each one compares the map's entry with its captured slot. The generation bump
        // additionally stops scheduled rebind checks, which also compare generations.
        RoomSlot slot = slots.remove(roomId);
        if (slot == null) {
            return;
        }
        slot.setJoinState(JoinState.LEAVING);
        canvasRegistry.release(slot);
        slot.setGeneration(slot.getGeneration() + 1);
        slot.setFirstFrame(false);
        slot.setSynthesized(false);
        slot.setView(null);
        if (Intrinsics.areEqual(activeRoomId, roomId)) {
            activeRoomId = null;
        }
        trace.invoke("ex.leave", "room=" + roomId + " reason=" + reason);
        // The remote canvas is detached by UID before the channel is left. Any SDK exception is
        // swallowed, and the local state above has already been cleared either way.
        try {
            if (UidValidator.isValid(slot.getRemoteUid())) {
                ex.setupRemoteVideoEx(new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, slot.getRemoteUid()), slot.getConnection());
            }
            ex.leaveChannelEx(slot.getConnection());
        } catch (Throwable ignored) {
        }
    }

    /**
     * 把房间 ID 包装为集合。
     *
     * @param raw 原始值
     * @return 仅含该房间 ID 的集合；为空时返回空集合
     */
    @NonNull
    public Set<String> parseRoomIds(@Nullable String raw) {
        // Null or empty input yields an empty set, so joinRoom protects nothing extra when no room
        // is active.
        if (raw == null || raw.isEmpty()) {
            return SetsKt.emptySet();
        }
        return SetsKt.setOf(raw);
    }

    /**
     * 获取绑定视图的对应值。
     *
     * @param slot slot
     * @return 绑定视图 的对应值
     */
    @Nullable
    public TextureView getBoundView(@NonNull RoomSlot slot) {
        // A slot that is no longer stored under its room id (released or replaced) never reports a
        // view. Otherwise the registry's canvas for the slot and the slot's own view must be the
        // same instance. A mismatch returns null, which makes bindVideo, bindVideoHard and
        // scheduleRebind no-ops.
        if (slots.get(slot.getRoomId()) != slot) {
            return null;
        }
        TextureView boundView = (TextureView) canvasRegistry.canvasOf(slot);
        if (boundView != null && slot.getView() == boundView) {
            return boundView;
        }
        return null;
    }

    /**
     * touch 房间，把它移到顺序末尾。
     *
     * @param roomId 房间 ID
     */
    public void touchRoom(@NonNull String roomId) {
        // LinkedHashMap keeps insertion order, so removing and re-putting the entry moves the room
        // to the end. The first key is then the least recently touched room, which evictRooms and
        // findNextRoom pick first. Unknown ids are ignored.
        RoomSlot slot = slots.remove(roomId);
        if (slot == null) {
            return;
        }
        slots.put(roomId, slot);
    }

    /**
     * hard mute 音频。
     *
     * @param ex ex
     * @param slot slot
     * @param phase phase
     */
    public void hardMuteAudio(RtcEngineEx ex, @NonNull RoomSlot slot, String phase) {
        // Mutes at three levels: the known remote user's stream, that user's playback volume set
        // to 0, and all remote audio on the connection. The connection-wide mute runs even without
        // a valid UID, so users not yet reported are covered too.
        if (UidValidator.isValid(slot.getRemoteUid())) {
            try {
                ex.muteRemoteAudioStreamEx(slot.getRemoteUid(), true, slot.getConnection());
            } catch (Throwable ignored) {
            }
            adjustUserVolume(ex, slot, 0, phase);
        }
        try {
            ex.muteAllRemoteAudioStreamsEx(true, slot.getConnection());
        } catch (Throwable ignored) {
        }
        trace.invoke("ex.audioHardMute", "room=" + slot.getRoomId()
                + " uid=" + slot.getRemoteUid() + " phase=" + phase);
        log.invoke("RTC_EX_AUDIO_HARD_MUTE room=" + slot.getRoomId()
                + " uid=" + slot.getRemoteUid() + " phase=" + phase);
    }

    /**
     * suspend 房间。
     *
     * @param ex ex
     * @param slot slot
     * @param phase phase
     */
    public void suspendRoom(RtcEngineEx ex, @NonNull RoomSlot slot, String phase) {
        // Audio is muted before the subscription update, and video stays auto-subscribed while the
        // audio subscription is turned off. The slot's flags then read video on, audio off.
        hardMuteAudio(ex, slot, phase);
        updateSubscriptions(ex, slot, true, false, phase);
    }

    /**
     * 收集各槽位有效的本地 UID。
     *
     * @return 有效本地 UID 集合
     */
    @NonNull
    public Set<Integer> getActiveUids() {
        // Gathers the local UID of every slot, including JOINING ones whose UID comes from
        // construction, and keeps those that UidValidator accepts. Duplicate UIDs collapse in the
        // returned set.
        ArrayList<Integer> uidList = new ArrayList<Integer>();

        for (RoomSlot slot : slots.values()) {
            uidList.add(slot.getLocalUid());
        }

        Collection<Integer> validUids = new ArrayList<Integer>();

        for (Integer uid : uidList) {
            if (UidValidator.isValid(uid)) {
                validUids.add(uid);
            }
        }

        return CollectionsKt.toSet(validUids);
    }

    /**
     * 获取非active RoomIds的对应值。
     *
     * @return RoomIds的对应值
     */
    @NonNull
    public List<String> getInactiveRoomIds() {
        // Keeps the recency order; with no active room, every id is returned.
        List<String> list = new ArrayList<String>();

        for (String roomId : slots.keySet()) {
            if (!Intrinsics.areEqual(roomId, activeRoomId)) {
                list.add(roomId);
            }
        }

        return list;
    }

    /**
     * 获取房间槽位快照。
     *
     * @param roomId 房间 ID
     * @return 槽位快照；房间不存在时返回 null
     */
    @Nullable
    public SlotSnapshot getSnapshot(@NonNull String roomId) {
        RoomSlot slot = slots.get(roomId);
        if (slot == null) {
            return null;
        }
        // Copies field values at call time and reports joined only for JOINED. The view is the
        // bound view, so a slot that lost its canvas shows null.
        return new SlotSnapshot(slot.getRoomId(), slot.getChannel(), slot.getHostUid(), slot.getRemoteUid(),
                getBoundView(slot), slot.getConnection(), slot.isFirstFrame(),
                slot.getJoinState() == JoinState.JOINED, slot.getLocalUid());
    }

    /**
     * bind 视频。
     *
     * @param slot slot
     * @param uid UID
     */
    public void bindVideo(@NonNull RoomSlot slot, int uid) {
        // Binds without unbinding first. It needs the stored engine and a bound view and returns
        // silently without either. The log and trace run only when setupRemoteVideoEx did not
        // throw.
        RtcEngineEx ex = engine;
        if (ex == null) {
            return;
        }
        TextureView view = getBoundView(slot);
        if (view == null) {
            return;
        }
        try {
            ex.setupRemoteVideoEx(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid), slot.getConnection());
            log.invoke("RTC_CANVAS_BIND path=ex room=" + slot.getRoomId()
                    + " active=" + (activeRoomId == null ? "" : activeRoomId)
                    + " uidMatch=" + (uid == slot.getHostUid() ? 1 : 0)
                    + " view=" + System.identityHashCode(view)
                    + " hard=0");
            trace.invoke("ex.bindVideo", "uid=" + uid + " room=" + slot.getRoomId());
        } catch (Throwable ignored) {
        }
    }

    /**
     * 强制绑定视频：先解绑再绑定。
     *
     * @param slot slot
     * @param uid UID
     */
    public void bindVideoHard(@NonNull RoomSlot slot, int uid) {
        // Detaches the UID's canvas with a null view, then attaches the bound view. The two calls
        // sit in separate try blocks, so a failed detach does not stop the attach.
        RtcEngineEx ex = engine;
        if (ex == null) {
            return;
        }
        TextureView view = getBoundView(slot);
        if (view == null) {
            return;
        }
        try {
            ex.setupRemoteVideoEx(new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid), slot.getConnection());
        } catch (Throwable ignored) {
        }
        try {
            ex.setupRemoteVideoEx(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid), slot.getConnection());
            log.invoke("RTC_CANVAS_BIND path=ex room=" + slot.getRoomId()
                    + " active=" + (activeRoomId == null ? "" : activeRoomId)
                    + " uidMatch=" + (uid == slot.getHostUid() ? 1 : 0)
                    + " view=" + System.identityHashCode(view)
                    + " hard=1");
            trace.invoke("ex.hardBindVideo", "uid=" + uid + " room=" + slot.getRoomId());
        } catch (Throwable ignored) {
        }
    }

    /**
     * release canvas。
     *
     * @param ex ex
     * @param slot slot
     */
    public void releaseCanvas(@NonNull RtcEngineEx ex, @NonNull RoomSlot slot) {
        // Detaches only by UID, so a slot without a valid remote UID has nothing to detach.
        if (UidValidator.isValid(slot.getRemoteUid())) {
            try {
                ex.setupRemoteVideoEx(new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, slot.getRemoteUid()), slot.getConnection());
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * schedule rebind。
     *
     * @param slot slot
     * @param uid UID
     */
    public void scheduleRebind(@NonNull RoomSlot slot, int uid) {
        // Captures the generation and the bound view now. The posted task re-checks that the slot
        // is still in the map, that the generation and view are unchanged, that there is still no
        // first frame, that REBIND_GUARD is open, that the slot is JOINED, and that the UID is
        // unchanged. Example: generation 4 is captured, a canvas claim within 48 ms raises it to
        // 5, and the task does nothing.
        int expectedGen = slot.getGeneration();
        TextureView view = getBoundView(slot);
        if (view == null) {
            return;
        }
        mainHandler.postDelayed(() -> {
            if (slots.get(slot.getRoomId()) == slot
                    && slot.getGeneration() == expectedGen
                    && !slot.isFirstFrame()
                    && getBoundView(slot) == view
                    && SlotGuards.isGuardOpen(GuardReason.REBIND_GUARD, slot.isSynthesized())
                    && slot.getJoinState() == JoinState.JOINED
                    && UidValidator.isValid(uid)
                    && slot.getRemoteUid() == uid) {
                // When every check passes, the frame counts as shown without an SDK frame
                // callback: first frame is set, a plain bind runs, audio opens if the room is
                // active, and firstFrameCallback fires only when an engine is set.
                slot.setFirstFrame(true);
                bindVideo(slot, uid);
                enableAudioAfterVideo(slot);
                RtcEngineEx ex = engine;
                if (ex != null) {
                    muteIfInactive(ex, slot, "canvas_rebind");
                    log.invoke("RTC_DUAL_FIRST_FRAME room=" + slot.getRoomId()
                            + " uid=" + uid
                            + " via=canvas_rebind");
                    if (firstFrameCallback != null) {
                        firstFrameCallback.invoke(slot.getRoomId(), uid);
                    }
                }
            }
        }, REBIND_DELAY_MS);
    }

    /**
     * claim canvas。
     *
     * @param ex ex
     * @param slot slot
     * @param view 视图
     * @return canvas 是否发生变化
     */
    public boolean claimCanvas(@NonNull RtcEngineEx ex, @NonNull RoomSlot slot, @NonNull TextureView view) {
        // viewRoomIndex remembers, by view identity, the room that last claimed each view. rebind
        // is true when this view last belonged to a different room id. Example: a view last
        // claimed by A and now claimed by B gives rebind=true, and B's synthesized flag is set if
        // the canvas changed.
        String lastRoomId = viewRoomIndex.get(view);
        boolean rebind = lastRoomId != null && !Intrinsics.areEqual(lastRoomId, slot.getRoomId());
        // The registry returns a Claim holding an owner and a canvas. changed compares that canvas
        // with this view by identity.
        CanvasRegistry.Claim claim = canvasRegistry.claim(slot, view);
        boolean changed = claim.getCanvas() != view;
        RoomSlot victim = (RoomSlot) claim.getOwner();
        // A previous owner other than this slot loses the view. Its generation is bumped so its
        // pending work is dropped, its frame and synthesized flags are cleared, and its remote
        // canvas is detached.
        if (victim != null && victim != slot) {
            victim.setGeneration(victim.getGeneration() + 1);
            victim.setFirstFrame(false);
            victim.setSynthesized(false);
            victim.setView(null);
            releaseCanvas(ex, victim);
            log.invoke("RTC_CANVAS_RELEASE room=" + victim.getRoomId()
                    + " canvas=" + System.identityHashCode(view)
                    + " reason=reassigned_to_" + slot.getRoomId());
        }
        // When the canvas changed, this slot's own pending work is invalidated, and it must see a
        // new first frame on the new view.
        if (changed) {
            slot.setGeneration(slot.getGeneration() + 1);
            slot.setFirstFrame(false);
            slot.setSynthesized(rebind);
        }
        // The view and the index are written on every call, so getBoundView can match the registry
        // even when nothing changed.
        slot.setView(view);
        viewRoomIndex.put(view, slot.getRoomId());
        if (changed || victim != null) {
            log.invoke("RTC_CANVAS_CLAIM room=" + slot.getRoomId()
                    + " canvas=" + System.identityHashCode(view)
                    + " changed=" + (changed ? 1 : 0));
        }
        return changed;
    }

    /**
     * evict 房间 S。
     *
     * @param ex ex
     * @param keepRoomIds keep 房间 ID 集合
     */
    public void evictRooms(@NonNull RtcEngineEx ex, @NonNull Set<String> keepRoomIds) {
        // Releases rooms until the count drops below maxSlots, so a new slot fits. The first pass
        // takes the oldest room outside keepRoomIds. If every room is kept, the oldest non-active
        // room is taken anyway. When only the active room remains, the loop stops, which can leave
        // the count at or above maxSlots.
        while (slots.size() >= maxSlots) {
            String toEvict = null;

            for (String candidate : slots.keySet()) {
                if (!keepRoomIds.contains(candidate)) {
                    toEvict = candidate;
                    break;
                }
            }

            if (toEvict == null) {
                for (String k : slots.keySet()) {
                    if (!Intrinsics.areEqual(k, activeRoomId)) {
                        toEvict = k;
                        break;
                    }
                }
                if (toEvict == null) {
                    return;
                }
            }
            releaseRoom(ex, toEvict, "evict");
        }
    }

    /**
     * mute if inactive。
     *
     * @param ex ex
     * @param slot slot
     * @param phase phase
     */
    public void muteIfInactive(@NonNull RtcEngineEx ex, @NonNull RoomSlot slot, String phase) {
        // The decision is delegated to SlotGuards.shouldMuteAudio, using the active id, this room,
        // its audio subscription and the global switch. When it answers mute, all three levels of
        // hardMuteAudio apply.
        if (SlotGuards.shouldMuteAudio(activeRoomId, slot.getRoomId(), slot.isAudioSubscribed(), audioEnabled)) {
            hardMuteAudio(ex, slot, phase);
        }
    }

    /**
     * enable 音频 after 视频。
     *
     * @param slot slot
     */
    public void enableAudioAfterVideo(@NonNull RoomSlot slot) {
        // Opens audio only for the active room once video is showing: audio globally enabled,
        // first frame seen, canvas bound, and audio not yet subscribed. The last condition makes
        // repeat calls from several frame paths do nothing after the first one.
        if (!Intrinsics.areEqual(activeRoomId, slot.getRoomId())
                || !audioEnabled
                || !slot.isFirstFrame()
                || getBoundView(slot) == null
                || slot.isAudioSubscribed()) {
            return;
        }
        RtcEngineEx ex = engine;
        if (ex == null) {
            return;
        }
        updateSubscriptions(ex, slot, true, true, "audio_after_video");
        if (UidValidator.isValid(slot.getRemoteUid())) {
            try {
                ex.muteRemoteAudioStreamEx(slot.getRemoteUid(), false, slot.getConnection());
            } catch (Throwable ignored) {
            }
            adjustUserVolume(ex, slot, 100, "audio_after_video");
        }
        try {
            ex.muteAllRemoteAudioStreamsEx(false, slot.getConnection());
        } catch (Throwable ignored) {
        }
        log.invoke("RTC_AUDIO_AFTER_VIDEO room=" + slot.getRoomId()
                + " uid=" + slot.getRemoteUid());
        log.invoke("RTC_AUDIO_READY room=" + slot.getRoomId()
                + " uid=" + slot.getRemoteUid()
                + " via=audio_after_video");
    }

    /**
     * adjust User 音量。
     *
     * @param ex ex
     * @param slot slot
     * @param volume volume
     * @param phase phase
     */
    public void adjustUserVolume(@NonNull RtcEngineEx ex, @NonNull RoomSlot slot, int volume, String phase) {
        // Without a valid remote UID, no SDK call and no log are made. code stays -1 if the SDK
        // throws, and it is recorded in both trace and log.
        if (!UidValidator.isValid(slot.getRemoteUid())) {
            return;
        }
        int code = -1;
        try {
            code = ex.adjustUserPlaybackSignalVolumeEx(slot.getRemoteUid(), volume, slot.getConnection());
        } catch (Throwable ignored) {
        }
        trace.invoke("ex.userVolume", "room=" + slot.getRoomId()
                + " uid=" + slot.getRemoteUid()
                + " volume=" + volume
                + " phase=" + phase
                + " code=" + code);
        log.invoke("RTC_EX_USER_VOLUME room=" + slot.getRoomId()
                + " uid=" + slot.getRemoteUid()
                + " volume=" + volume
                + " phase=" + phase
                + " code=" + code);
    }

    /**
     * 更新订阅。
     *
     * @param ex ex
     * @param slot slot
     * @param autoVideo auto 视频
     * @param autoAudio auto 音频
     * @param phase phase
     * @return updateChannelMediaOptionsEx 的返回码，异常时为 -1
     */
    public int updateSubscriptions(@NonNull RtcEngineEx ex, @NonNull RoomSlot slot,
                                   boolean autoVideo, boolean autoAudio, String phase) {
        // Sends only the two auto-subscribe options for this connection. The slot's flags take the
        // requested values regardless of the return code, so later checks such as
        // enableAudioAfterVideo's audioSubscribed test follow what was requested. A thrown
        // exception is logged through RtcLogger and reported as -1.
        ChannelMediaOptions opts = new ChannelMediaOptions();
        opts.autoSubscribeVideo = autoVideo;
        opts.autoSubscribeAudio = autoAudio;
        int code;
        try {
            code = ex.updateChannelMediaOptionsEx(opts, slot.getConnection());
        } catch (Throwable t) {
            RtcLogger.INSTANCE.error("updateChannelMediaOptionsEx failed phase=" + phase, t);
            code = -1;
        }
        slot.setVideoSubscribed(autoVideo);
        slot.setAudioSubscribed(autoAudio);
        trace.invoke("ex.sub", "room=" + slot.getRoomId()
                + " v=" + autoVideo
                + " a=" + autoAudio
                + " phase=" + phase
                + " code=" + code);
        return code;
    }

    /**
     * 创建事件处理器。
     *
     * @param slot slot
     * @return 该槽位的事件处理器
     */
    @NonNull
    public IRtcEngineEventHandler createEventHandler(@NonNull RoomSlot slot) {
        // Each slot gets its own handler bound to that slot instance. Callbacks run on the SDK
        // thread. Apart from join success, which writes state directly, they only filter by UID
        // and post to mainHandler, where static handlers check that the slot is still current
        // before changing anything.
        return new IRtcEngineEventHandler() {

            @Override
            public void onJoinChannelSuccess(@Nullable String channel, int uid, int elapsed) {
                // Join state and local UID are written here on the SDK thread, before the posted
                // work runs, so isJoined can turn true before handleJoinOk executes.
                slot.setJoinState(JoinState.JOINED);
                slot.setLocalUid(uid);
                mainHandler.post(() -> handleJoinOk(DualRoomManager.this, slot, channel, uid));
            }

            @Override
            public void onUserJoined(int uid, int elapsed) {
                // 尽早记录远端 UID 并绑定画布，状态更新在主线程执行
                if (!isUidCompatible(slot, uid)) {
                    return;
                }
                mainHandler.post(() -> handleUserJoined(DualRoomManager.this, slot, uid));
            }

            @Override
            public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
                if (!isUidCompatible(slot, uid)) {
                    return;
                }
                // The generation is read when the event arrives. If the canvas changes before the
                // posted task runs, the task sees a different generation and skips.
                final int gen = slot.getGeneration();

                // Only states 1 and 2 are forwarded. handleRemoteVideoState treats 2 as decoding
                // and may mark a first frame from it.
                if (state == Constants.REMOTE_VIDEO_STATE_STARTING || state == Constants.REMOTE_VIDEO_STATE_DECODING) {
                    mainHandler.post(() -> handleRemoteVideoState(DualRoomManager.this, slot, gen, uid, state));
                }
            }

            @Override
            public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
                if (!isUidCompatible(slot, uid)) {
                    return;
                }
                // The generation is captured the same way here, so a frame that arrived before a
                // canvas change is not credited to the new view.
                int expectedGeneration = slot.getGeneration();
                log.invoke("RTC_FRAME_CALLBACK path=ex room=" + slot.getRoomId()
                        + " active=" + (activeRoomId == null ? "" : activeRoomId)
                        + " uidMatch=" + (uid == slot.getHostUid() ? 1 : 0)
                        + " size=" + width + "x" + height
                        + " elapsed=" + elapsed);
                // 跨线程 UI 操作切回主线程
                mainHandler.post(() -> handlePhysicalFirstFrame(DualRoomManager.this, slot, expectedGeneration, uid, width, height));
            }

            @Override
            public void onFirstRemoteAudioFrame(int uid, int elapsed) {
                if (!isUidCompatible(slot, uid)) {
                    return;
                }
                mainHandler.post(() -> handleFirstAudio(DualRoomManager.this, slot, uid, elapsed));
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                if (!isUidCompatible(slot, uid)) {
                    return;
                }
                mainHandler.post(() -> handleUserOffline(DualRoomManager.this, slot));
            }

            @Override
            public void onLeaveChannel(@Nullable RtcStats stats) {
                // Leave events are always posted; handleLeave decides whether to act on them.
                mainHandler.post(() -> handleLeave(DualRoomManager.this, slot));
            }
        };
    }

    private static void handleFirstAudio(DualRoomManager manager, RoomSlot slot, int uid, int elapsed) {
        // Records the UID and applies the mute rule, so first audio on a non-active room is muted
        // immediately. This path never unmutes. The callback runs only when an engine is set.
        if (manager.slots.get(slot.getRoomId()) == slot) {
            slot.setRemoteUid(uid);
            RtcEngineEx ex = manager.getEngine();
            if (ex != null) {
                manager.muteIfInactive(ex, slot, "first_audio");
                manager.log.invoke("RTC_FIRST_AUDIO room=" + slot.getRoomId() + " uid=" + uid + " elapsed=" + elapsed);
                Function2<String, Integer, Unit> callback = manager.getFirstAudioCallback();
                if (callback != null) {
                    callback.invoke(slot.getRoomId(), uid);
                }
            }
        }
    }

    private static void handlePhysicalFirstFrame(DualRoomManager manager, RoomSlot slot, int expectedGeneration,
                                                 int uid, int width, int height) {
        // An SDK frame counts only if the slot is current, the generation matches the one captured
        // on arrival, a canvas is bound, and the PHYSICAL_FIRST_FRAME guard is open. It clears
        // synthesized, which later guard checks read. Unlike markFirstFrame, the callback fires
        // every time this passes.
        if (manager.slots.get(slot.getRoomId()) == slot
                && slot.getGeneration() == expectedGeneration
                && manager.getBoundView(slot) != null
                && SlotGuards.isGuardOpen(GuardReason.PHYSICAL_FIRST_FRAME, slot.isSynthesized())) {
            slot.setFirstFrame(true);
            slot.setSynthesized(false);
            slot.setRemoteUid(uid);
            manager.bindVideo(slot, uid);
            manager.enableAudioAfterVideo(slot);
            RtcEngineEx ex = manager.getEngine();
            if (ex != null) {
                manager.muteIfInactive(ex, slot, "first_video");
                manager.trace.invoke("ex.firstFrame", "room=" + slot.getRoomId() + " uid=" + uid
                        + " " + width + "x" + height);
                manager.log.invoke("RTC_DUAL_FIRST_FRAME room=" + slot.getRoomId() + " uid=" + uid);
                Function2<String, Integer, Unit> callback = manager.getFirstFrameCallback();
                if (callback != null) {
                    callback.invoke(slot.getRoomId(), uid);
                }
            }
        }
    }

    private static void handleJoinOk(DualRoomManager manager, RoomSlot slot, String channel, int uid) {
        // Join state was already set on the SDK thread. This only applies the mute rule and logs,
        // and only for a slot still in the map with an engine set.
        if (manager.slots.get(slot.getRoomId()) == slot) {
            RtcEngineEx ex = manager.getEngine();
            if (ex != null) {
                manager.muteIfInactive(ex, slot, "preload_joined");
                manager.trace.invoke("ex.onJoinOk", "room=" + slot.getRoomId() + " ch=" + channel + " uid=" + uid);
                manager.log.invoke("RTC_DUAL_JOIN_OK room=" + slot.getRoomId()
                        + " ch=" + (channel == null ? "" : channel));
            }
        }
    }

    private static void handleLeave(DualRoomManager manager, RoomSlot slot) {
        // Released slots are already out of the map and return early. A leave event for a slot
        // still marked JOINED is logged as spurious and ignored. Any other state becomes LEAVING.
        if (manager.slots.get(slot.getRoomId()) != slot) {
            return;
        }
        if (slot.getJoinState() == JoinState.JOINED) {
            String active = manager.getActiveRoomId();
            manager.log.invoke("RTC_EX_LEAVE_SPURIOUS_IGNORE room=" + slot.getRoomId()
                    + " active=" + (active == null ? "" : active));
            return;
        }
        slot.setJoinState(JoinState.LEAVING);
    }

    private static void handleRemoteVideoState(DualRoomManager manager, RoomSlot slot, int expectedGeneration,
                                               int uid, int state) {
        // Requires a current slot, a matching generation and a bound canvas. State 2 counts as a
        // first frame if none was seen before and the DECODING guard is open. In every passing
        // case, the mute rule runs and the view is bound to the UID.
        if (manager.slots.get(slot.getRoomId()) == slot
                && slot.getGeneration() == expectedGeneration
                && manager.getBoundView(slot) != null) {
            slot.setRemoteUid(uid);
            if (state == Constants.REMOTE_VIDEO_STATE_DECODING && !slot.isFirstFrame()
                    && SlotGuards.isGuardOpen(GuardReason.DECODING, slot.isSynthesized())) {
                slot.setFirstFrame(true);
                manager.enableAudioAfterVideo(slot);
                manager.log.invoke("RTC_DUAL_FIRST_FRAME room=" + slot.getRoomId() + " uid=" + uid + " via=decoding");
                Function2<String, Integer, Unit> callback = manager.getFirstFrameCallback();
                if (callback != null) {
                    callback.invoke(slot.getRoomId(), uid);
                }
            }
            RtcEngineEx ex = manager.getEngine();
            if (ex != null) {
                manager.muteIfInactive(ex, slot, "video_state_" + state);
                manager.bindVideo(slot, uid);
            }
        }
    }

    private static void handleUserJoined(DualRoomManager manager, RoomSlot slot, int uid) {
        // Stores the UID early, so promotion and binds have a target before any frame arrives. It
        // then mutes a non-active room and binds the canvas.
        if (manager.slots.get(slot.getRoomId()) == slot) {
            slot.setRemoteUid(uid);
            RtcEngineEx ex = manager.getEngine();
            if (ex != null) {
                manager.muteIfInactive(ex, slot, "preload_user_joined");
                manager.bindVideo(slot, uid);
            }
        }
    }

    private static void handleUserOffline(DualRoomManager manager, RoomSlot slot) {
        if (manager.slots.get(slot.getRoomId()) != slot) {
            return;
        }
        // Resets the frame flag and the UID, so the next user's frame runs the first-frame logic
        // again, and isPrimaryReady stays false until then.
        slot.setFirstFrame(false);
        slot.setRemoteUid(0);
    }

    /**
     * 描述是否 Joined 的状态。
     *
     * @param roomId 房间 ID
     * @return 是否满足当前判定条件
     */
    public boolean isJoined(@NonNull String roomId) {
        RoomSlot slot = slots.get(roomId);
        // A missing slot yields null, which compares unequal to JOINED, giving false.
        return (slot == null ? null : slot.getJoinState()) == JoinState.JOINED;
    }

    /**
     * 描述是否 Joining Or Joined 的状态。
     *
     * @param roomId 房间 ID
     * @return 是否满足当前判定条件
     */
    public boolean isJoiningOrJoined(@NonNull String roomId) {
        RoomSlot slot = slots.get(roomId);
        if (slot == null) {
            return false;
        }
        JoinState state = slot.getJoinState();
        return state == JoinState.JOINING || state == JoinState.JOINED;
    }

    /**
     * 描述是否 等待 Frame 的状态。
     *
     * @param roomId 房间 ID
     * @return 是否满足当前判定条件
     */
    public boolean isAwaitingFrame(@NonNull String roomId) {
        RoomSlot slot = slots.get(roomId);
        if (slot == null) {
            return false;
        }
        // JOINING always counts as waiting, and LEAVING never does. A joined active room waits
        // until its first frame. A joined inactive room waits until isPrimaryReady holds. Example:
        // an inactive room with a first frame but a canvas taken by another room returns true.
        if (slot.getJoinState() == JoinState.JOINING) {
            return true;
        }
        if (slot.getJoinState() != JoinState.JOINED) {
            return false;
        }
        return !(Intrinsics.areEqual(roomId, activeRoomId) ? slot.isFirstFrame() : isPrimaryReady(roomId));
    }

    /**
     * 检查UID Compatible。
     *
     * @param slot slot
     * @param uid UID
     * @return true 表示主播 UID 未知或与之相同
     */
    public boolean isUidCompatible(@NonNull RoomSlot slot, int uid) {
        // Accepts any UID while the host UID fails UidValidator. Once the host UID passes, only
        // that exact UID matches. Example: with an accepted host UID of 500, uid 500 passes and
        // 501 does not.
        return !UidValidator.isValid(slot.getHostUid()) || uid == slot.getHostUid();
    }

    /** 与房间、RTC 和视图相关的槽位状态模型。 */
    public static final class RoomSlot {
        @NonNull
        public final String roomId;
        @NonNull
        public String channel;
        @NonNull
        public final RtcConnection connection;
        /**
         * The requested host UID. joinRoom updates it on reuse, and it serves both as the fallback
         * remote UID and as the filter in isUidCompatible.
         */
        public int hostUid;
        /**
         * Set at construction from the requested UID and overwritten with the UID reported by
         * onJoinChannelSuccess.
         */
        public int localUid;
        /**
         * The view this slot believes it owns. getBoundView trusts it only when CanvasRegistry
         * reports the same instance.
         */
        public TextureView view;

        /**
         * JOINING from creation, JOINED from onJoinChannelSuccess, and LEAVING after release, a
         * failed join, or a leave event received while not joined.
         */
        @NonNull
        public JoinState joinState;
        /**
         * 0 until a user-joined, video-state, frame or audio callback, or a fallback to hostUid,
         * sets it. It goes back to 0 when the user goes offline.
         */
        public int remoteUid;
        public boolean firstFrame;
        /**
         * These two flags mirror the last options sent by joinRoom or updateSubscriptions, not a
         * state confirmed by the SDK.
         */
        public boolean videoSubscribed;
        public boolean audioSubscribed;

        public IRtcEngineEventHandler eventHandler;

        // 代次令牌：canvas 变更或释放时 +1，延迟任务比对后才执行
        public int generation;
        /**
         * Set by claimCanvas when a changed canvas last belonged to another room. Cleared by a
         * physical first frame, by release, and when another slot takes the canvas. Its value
         * feeds every SlotGuards.isGuardOpen check.
         */
        public boolean synthesized;

        public RoomSlot(String roomId, String channel, RtcConnection connection, int hostUid, int localUid, TextureView view, JoinState joinState, int remoteUid, boolean firstFrame, boolean videoSubscribed, boolean audioSubscribed, IRtcEngineEventHandler eventHandler, int generation, boolean synthesized) {
            this.roomId = roomId;
            this.channel = channel;
            this.connection = connection;
            this.hostUid = hostUid;
            this.localUid = localUid;
            this.view = view;
            this.joinState = joinState;
            this.remoteUid = remoteUid;
            this.firstFrame = firstFrame;
            this.videoSubscribed = videoSubscribed;
            this.audioSubscribed = audioSubscribed;
            this.eventHandler = eventHandler;
            this.generation = generation;
            this.synthesized = synthesized;
        }

        public final int getGeneration() {
            return this.generation;
        }

        public void setGeneration(int generation) {
            this.generation = generation;
        }

        /**
         * 获取房间 ID。
         *
         * @return 当前房间 ID
         */
        @NonNull
        public final String getRoomId() {
            return this.roomId;
        }

        /**
         * 获取房间频道号。
         *
         * @return 房间频道名
         */
        @NonNull
        public String getChannel() {
            return this.channel;
        }

        /**
         * 获取房间 RTC 连接对象。
         *
         * @return 当前房间 RTC 连接对象
         */
        @NonNull
        public final RtcConnection getConnection() {
            return this.connection;
        }

        /**
         * 获取主播 UID。
         *
         * @return 期望的房间内主播 UID
         */
        public final int getHostUid() {
            return this.hostUid;
        }

        public void setHostUid(int hostUid) {
            this.hostUid = hostUid;
        }

        /**
         * 获取本地 UID。
         *
         * @return 当前用户在房间内的本地 UID
         */
        public final int getLocalUid() {
            return this.localUid;
        }

        public void setLocalUid(int localUid) {
            this.localUid = localUid;
        }

        /**
         * 获取View。
         *
         * @return 当前 View
         */
        public final TextureView getView() {
            return this.view;
        }

        public void setView(TextureView view) {
            this.view = view;
        }

        /**
         * 获取加入State。
         *
         * @return 当前加入State
         */
        @NonNull
        public final JoinState getJoinState() {
            return this.joinState;
        }

        public void setJoinState(@NonNull JoinState joinState) {
            this.joinState = joinState;
        }

        /**
         * 获取Remote UID的对应值。
         *
         * @return Remote UID的对应值
         */
        public final int getRemoteUid() {
            return this.remoteUid;
        }

        public void setRemoteUid(int remoteUid) {
            this.remoteUid = remoteUid;
        }

        /**
         * 描述是否 首次Frame 的状态。
         *
         * @return 是否满足当前判定条件
         */
        public final boolean isFirstFrame() {
            return this.firstFrame;
        }

        public void setFirstFrame(boolean firstFrame) {
            this.firstFrame = firstFrame;
        }

        /**
         * 描述是否 视频订阅 的状态。
         *
         * @return 是否满足当前判定条件
         */
        public final boolean isVideoSubscribed() {
            return this.videoSubscribed;
        }

        public void setVideoSubscribed(boolean videoSubscribed) {
            this.videoSubscribed = videoSubscribed;
        }

        /**
         * 描述是否 音频订阅 的状态。
         *
         * @return 是否满足当前判定条件
         */
        public final boolean isAudioSubscribed() {
            return this.audioSubscribed;
        }

        public void setAudioSubscribed(boolean audioSubscribed) {
            this.audioSubscribed = audioSubscribed;
        }

        /**
         * 获取EventHandler的对应值。
         *
         * @return EventHandler的对应值
         */
        public final IRtcEngineEventHandler getEventHandler() {
            return this.eventHandler;
        }

        public void setEventHandler(IRtcEngineEventHandler eventHandler) {
            this.eventHandler = eventHandler;
        }

        public final boolean isSynthesized() {
            return this.synthesized;
        }

        public void setSynthesized(boolean synthesized) {
            this.synthesized = synthesized;
        }
    }

    /**
     * 描述 房间 Slot 快照 的数据模型。
     */
    public static final class SlotSnapshot {
        @NonNull
        public final String roomId;
        @NonNull
        public final String channel;
        public final int hostUid;
        public final int remoteUid;
        /**
         * The bound view at snapshot time, or null when the slot had no canvas confirmed by the
         * registry.
         */
        public final TextureView textureView;
        @NonNull
        public final RtcConnection connection;
        public final boolean firstFrame;
        /**
         * True only when the slot was JOINED; JOINING and LEAVING both map to false.
         */
        public final boolean joined;
        public final int localUid;

        public SlotSnapshot(@NonNull String roomId,
                             @NonNull String channel,
                             int hostUid,
                             int remoteUid,
                             TextureView textureView,
                             @NonNull RtcConnection connection,
                             boolean firstFrame,
                             boolean joined,
                             int localUid) {
            this.roomId = roomId;
            this.channel = channel;
            this.hostUid = hostUid;
            this.remoteUid = remoteUid;
            this.textureView = textureView;
            this.connection = connection;
            this.firstFrame = firstFrame;
            this.joined = joined;
            this.localUid = localUid;
        }

        /**
         * 获取房间 ID。
         *
         * @return 当前房间 ID
         */
        @NonNull
        public final String getRoomId() {
            return this.roomId;
        }

        /**
         * 获取房间频道号。
         *
         * @return 房间频道名
         */
        @NonNull
        public final String getChannel() {
            return this.channel;
        }

        /**
         * 获取主播 UID。
         *
         * @return 期望的房间内主播 UID
         */
        public final int getHostUid() {
            return this.hostUid;
        }

        /**
         * 获取Remote UID的对应值。
         *
         * @return Remote UID的对应值
         */
        public final int getRemoteUid() {
            return this.remoteUid;
        }

        /**
         * 获取View。
         *
         * @return 当前 View
         */
        public final TextureView getView() {
            return this.textureView;
        }

        /**
         * 获取房间 RTC 连接对象。
         *
         * @return 当前房间 RTC 连接对象
         */
        @NonNull
        public final RtcConnection getConnection() {
            return this.connection;
        }

        /**
         * 描述是否 首次Frame 的状态。
         *
         * @return 是否满足当前判定条件
         */
        public final boolean isFirstFrame() {
            return this.firstFrame;
        }

        @Override
        public boolean equals(Object other) {
            // Value equality over all nine fields, comparing the view and the connection with
            // equals and the rest by value.
            if (this == other) {
                return true;
            } else if (!(other instanceof SlotSnapshot)) {
                return false;
            } else {
                SlotSnapshot that = (SlotSnapshot) other;
                if (!Intrinsics.areEqual(this.roomId, that.roomId)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.channel, that.channel)) {
                    return false;
                } else if (this.hostUid != that.hostUid) {
                    return false;
                } else if (this.remoteUid != that.remoteUid) {
                    return false;
                } else if (!Intrinsics.areEqual(this.textureView, that.textureView)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.connection, that.connection)) {
                    return false;
                } else if (this.firstFrame != that.firstFrame) {
                    return false;
                } else if (this.joined != that.joined) {
                    return false;
                } else {
                    return this.localUid == that.localUid;
                }
            }
        }

        @Override
        public int hashCode() {
            // Combines the same nine fields with the usual multiplier 31, a null view contributing
            // 0, so equal snapshots always hash equally.
            int result = this.roomId.hashCode();
            result = result * 31 + this.channel.hashCode();
            result = result * 31 + Integer.hashCode(this.hostUid);
            result = result * 31 + Integer.hashCode(this.remoteUid);
            TextureView view = this.textureView;
            result = result * 31 + (view == null ? 0 : view.hashCode());
            result = result * 31 + this.connection.hashCode();
            result = result * 31 + Boolean.hashCode(this.firstFrame);
            result = result * 31 + Boolean.hashCode(this.joined);
            result = result * 31 + Integer.hashCode(this.localUid);
            return result;
        }

        @Override
        public String toString() {
            return "SlotSnapshot(roomId=" + this.roomId + ", channel=" + this.channel + ", hostUid=" + this.hostUid + ", remoteUid=" + this.remoteUid + ", textureView=" + this.textureView + ", connection=" + this.connection + ", firstFrame=" + this.firstFrame + ", joined=" + this.joined + ", localUid=" + this.localUid + ")";
        }
    }

    /**
     * 作为 Companion 提供 模块级类型。
     */
    public static final class Companion {
        public Companion() {
        }
    }
}
