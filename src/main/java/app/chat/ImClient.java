/*
 * The SDK's IM client: one account connection to the IM service and the one chat room the runtime
 * wants. connect, login and updateToken bring the account to "connected" ("terminal" when the
 * service refuses the credentials); setDesiredRoom names the room to join once the account is
 * connected, and applyRoomFence leaves a room whose join is older than the fence. Custom messages
 * reach the sinks as ChatEventMaps maps on the main thread; room events go through
 * BoundEventDispatcher, so only those of the current room binding arrive, and a joined room's
 * history is replayed by HistoryReplayPlanner's plan and reveal schedule. Every call and every
 * callback of the service passes the CloseableGate, which release closes before LogoutCoordinator
 * logs out once.
 */
package app.chat;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.call.CallEvents;

import im.ImService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ImClient {
    /** Set by SdkRuntime.install from the config; the client logs its steps when true. */
    public static volatile boolean debuggable;
    /** The history events replayed: a user entering the room, and public chats. */
    static final String ENTRY_EVENT = "enter_room";
    static final String CHAT_EVENT = "chat";
    static final int HISTORY_COUNT = 50;
    static final int HISTORY_CHAT_LIMIT = 20;

    private final Handler main;
    private final ImService.Client service = new ImService.Client(this::onMessage);
    /** Account events (state, private messages) and room events, each dropped in bulk by invalidate. */
    private final GenerationalExecutor events;
    private final GenerationalExecutor roomEvents;
    private final BoundEventDispatcher room;
    private final RoomTracker roomTracker = new RoomTracker();
    private final CloseableGate gate;
    private final LogoutCoordinator logout;

    private volatile BoundEventDispatcher.RoomBinding binding = new BoundEventDispatcher.RoomBinding(null, 0);
    private volatile Function1<? super ImStateSnapshot, Unit> stateListener;
    private volatile Function2<? super String, ? super Map<String, Object>, Unit> messageSink;
    private volatile Function2<? super String, ? super Map<String, Object>, Unit> roomSink;
    private volatile Function2<? super String, ? super Map<String, Object>, Unit> signalSink;
    private volatile Function2<? super String, ? super Map<String, Object>, Unit> callSink;

    private boolean enabled = true;
    private String appKey;
    private String userId;
    private String token;
    private long credentialVersion;
    private String accountState = "idle";
    private Integer errorCode;
    private String errorKind;
    private String desiredRoomId;
    private String joinedRoomId;
    private long desiredJoinVersion = Long.MIN_VALUE;
    private long fence = Long.MIN_VALUE;
    private long roomGeneration;
    private ImStateSnapshot lastState;

    public ImClient(Context context) {
        main = new Handler(context.getMainLooper());
        events = new GenerationalExecutor(main::post);
        roomEvents = new GenerationalExecutor(main::post);
        room = new BoundEventDispatcher(roomEvents, () -> binding);
        gate = new CloseableGate(null, () -> {
            events.invalidate();
            roomEvents.invalidate();
            return Unit.INSTANCE;
        });
        logout = new LogoutCoordinator(service::logout, service::isLoggedIn, Executors.newSingleThreadExecutor(), main::post);
    }

    public synchronized ImStateSnapshot getStateSnapshot() {
        String roomState;
        if (desiredRoomId == null) {
            roomState = "none";
        } else if (desiredRoomId.equals(joinedRoomId)) {
            roomState = "joined";
        } else if (!"connected".equals(accountState)) {
            roomState = "waiting_for_account";
        } else {
            roomState = "room".equals(errorKind) ? "error" : "joining";
        }
        return new ImStateSnapshot(accountState, roomState, userId, desiredRoomId, joinedRoomId, errorCode, errorKind,
                !"terminal".equals(accountState));
    }

    public synchronized String getUserId() {
        return userId;
    }

    public void setStateListener(Function1<? super ImStateSnapshot, Unit> listener) {
        stateListener = listener;
    }

    public void setMessageSink(Function2<? super String, ? super Map<String, Object>, Unit> sink) {
        messageSink = sink;
    }

    public void setRoomSink(Function2<? super String, ? super Map<String, Object>, Unit> sink) {
        roomSink = sink;
    }

    public void setSignalSink(Function2<? super String, ? super Map<String, Object>, Unit> sink) {
        signalSink = sink;
    }

    public void setCallSink(Function2<? super String, ? super Map<String, Object>, Unit> sink) {
        callSink = sink;
    }

    /** A disabled client starts no login or join; enabling picks up where it stopped. */
    public void setEnabled(boolean enabled) {
        whileOpen(() -> {
            this.enabled = enabled;
            reconcile();
        });
    }

    /** Retries a login or a join that is still owed. */
    public void wakeUp() {
        whileOpen(this::reconcile);
    }

    public void connect(String appKey, String userId, String token, long credentialVersion) {
        whileOpen(() -> {
            // A connect older than one already taken carries stale credentials.
            if (credentialVersion < this.credentialVersion) {
                return;
            }
            this.credentialVersion = credentialVersion;
            useCredentials(appKey, userId, token);
            reconcile();
        });
    }

    public void login(String appKey, String userId, String token) {
        whileOpen(() -> {
            useCredentials(appKey, userId, token);
            reconcile();
        });
    }

    public void updateToken(String token) {
        whileOpen(() -> {
            useCredentials(appKey, userId, token);
            reconcile();
        });
    }

    /** A join older than the fence, or than the room already wanted, is stale and ignored. */
    public void setDesiredRoom(String roomId, long joinVersion) {
        whileOpen(() -> {
            if (joinVersion < fence || joinVersion < desiredJoinVersion) {
                return;
            }
            desiredJoinVersion = joinVersion;
            if (!roomId.equals(joinedRoomId)) {
                leaveRoom();
            }
            desiredRoomId = roomId;
            reconcile();
        });
    }

    /** Fences only rise; a wanted room whose join is older than the fence is left. */
    public void applyRoomFence(long fenceVersion) {
        whileOpen(() -> {
            if (fenceVersion <= fence) {
                return;
            }
            fence = fenceVersion;
            if (desiredRoomId != null && desiredJoinVersion < fenceVersion) {
                desiredRoomId = null;
                leaveRoom();
            }
        });
    }

    /** The host is gone: what is queued for it, the history reveal included, is dropped. */
    public void onHostDetached() {
        whileOpen(() -> {
            events.invalidate();
            roomEvents.invalidate();
            binding = new BoundEventDispatcher.RoomBinding(joinedRoomId, ++roomGeneration);
        });
    }

    /** The runtime that drove this client is torn down: its callbacks and its room go, the account stays. */
    public void detachRuntime() {
        whileOpen(() -> {
            stateListener = null;
            messageSink = null;
            roomSink = null;
            signalSink = null;
            callSink = null;
            events.invalidate();
            desiredRoomId = null;
            leaveRoom();
        });
    }

    /**
     * Closes the gate once no call is inside, then logs out through the coordinator, which does it
     * once; errorCode then carries the logout's code.
     */
    public void release() {
        gate.runWhenIdle(() -> {
            synchronized (this) {
                accountState = "terminal";
                errorKind = "released";
                errorCode = null;
                desiredRoomId = null;
                joinedRoomId = null;
                binding = new BoundEventDispatcher.RoomBinding(null, ++roomGeneration);
            }
            logout.requestLogout(outcome -> {
                synchronized (this) {
                    errorCode = ((LogoutOutcome) outcome).code;
                }
                log("released, logout code " + ((LogoutOutcome) outcome).code);
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    private void whileOpen(Runnable block) {
        gate.runIfOpen(() -> {
            synchronized (this) {
                block.run();
                notifyState();
            }
            return Unit.INSTANCE;
        });
    }

    /** New credentials reset a refused account; another account logs the current one out first. */
    private void useCredentials(String appKey, String userId, String token) {
        boolean sameAccount = Objects.equals(appKey, this.appKey) && Objects.equals(userId, this.userId);
        if (sameAccount && Objects.equals(token, this.token)) {
            return;
        }
        this.token = token;
        if (sameAccount && "connected".equals(accountState)) {
            int code = service.renewToken(token);
            if (code != ImService.OK) {
                fail(code);
            }
            return;
        }
        if ("connected".equals(accountState)) {
            leaveRoom();
            service.logout();
        }
        this.appKey = appKey;
        this.userId = userId;
        accountState = "idle";
        errorCode = null;
        errorKind = null;
    }

    private void reconcile() {
        if (!enabled) {
            return;
        }
        if (userId != null && !"connected".equals(accountState) && !"terminal".equals(accountState)) {
            int code = service.login(appKey, userId, token);
            if (code == ImService.OK) {
                accountState = "connected";
                errorCode = null;
                errorKind = null;
            } else {
                fail(code);
            }
        }
        if ("connected".equals(accountState) && desiredRoomId != null && joinedRoomId == null) {
            joinRoom(desiredRoomId);
        }
    }

    /** Refused credentials are final until new ones come; other failures are retried. */
    private void fail(int code) {
        boolean refused = code == ImService.AUTH_FAILED;
        leaveRoom();
        service.logout();
        accountState = refused ? "terminal" : "disconnected";
        errorCode = code;
        errorKind = refused ? "auth" : "service";
        log("account " + userId + " failed with " + code);
    }

    private void joinRoom(String roomId) {
        int code = service.joinRoom(roomId);
        if (code != ImService.OK) {
            errorCode = code;
            errorKind = "room";
            return;
        }
        long generation = ++roomGeneration;
        joinedRoomId = roomId;
        errorCode = null;
        errorKind = null;
        binding = new BoundEventDispatcher.RoomBinding(roomId, generation);
        if (roomTracker.recordRoom(roomId, generation)) {
            replayHistory(roomId, generation);
        }
    }

    private void leaveRoom() {
        if (joinedRoomId != null) {
            service.leaveRoom(joinedRoomId);
            joinedRoomId = null;
        }
        if ("room".equals(errorKind)) {
            errorCode = null;
            errorKind = null;
        }
        binding = new BoundEventDispatcher.RoomBinding(null, ++roomGeneration);
        roomEvents.invalidate();
    }

    /** Entries at once, the chats on the reveal schedule, then the history-complete event. */
    private void replayHistory(String roomId, long generation) {
        List<Map> messages = new ArrayList<>();
        for (ImService.Message message : service.roomHistory(roomId, HISTORY_COUNT)) {
            Map params = eventParams(message, true);
            if (params != null) {
                messages.add(params);
            }
        }
        messages.sort(Comparator.comparingLong(params -> (Long) params.get("createdAt")));
        RoomHistoryReplayPlan plan = HistoryReplayPlanner.planReplay(messages, HISTORY_CHAT_LIMIT,
                params -> ENTRY_EVENT.equals(((Map) params).get("customEvent")),
                params -> CHAT_EVENT.equals(((Map) params).get("customEvent")));
        for (Object entry : plan.getEntries()) {
            publishRoom(roomId, generation, (Map) entry);
        }
        List delays = plan.getSchedule().getMessageDelaysMs();
        for (int i = 0; i < delays.size(); i++) {
            Map chat = (Map) plan.getChats().get(i);
            main.postDelayed(() -> publishRoom(roomId, generation, chat), (Long) delays.get(i));
        }
        Map complete = HistoryReplayPlanner.buildHistoryCompleteEvent(roomId, generation, plan.getChats().size());
        main.postDelayed(() -> publishRoom(roomId, generation, complete), plan.getSchedule().getCompletionDelayMs());
    }

    private void publishRoom(String roomId, long generation, Map payload) {
        room.publishIfCurrent(roomId, generation, deliverTo(roomSink, "im_room_message"), payload);
    }

    /** Calls go to the call sink, toasts to the signal sink, the rest to the room or message sink. */
    private void onMessage(ImService.Message message) {
        whileOpen(() -> {
            boolean inRoom = ImService.ROOM.equals(message.chatType);
            if (inRoom && !message.to.equals(joinedRoomId)) {
                return;
            }
            Map params = eventParams(message, false);
            if (params == null) {
                return;
            }
            Function1 deliver;
            if (CallEvents.INSTANCE.isOneVOneCall(params)) {
                deliver = deliverTo(callSink, "im_call");
            } else if (ChatEventMaps.isToast(message.exts)) {
                deliver = deliverTo(signalSink, "im_signal");
            } else {
                deliver = inRoom ? deliverTo(roomSink, "im_room_message") : deliverTo(messageSink, "im_message");
            }
            if (inRoom) {
                room.publishIfCurrent(message.to, binding.getGeneration(), deliver, params);
            } else {
                events.post(deliver, bound -> ((Function1) bound).invoke(params));
            }
        });
    }

    private Map eventParams(ImService.Message message, boolean isHistory) {
        String channelId = ImService.ROOM.equals(message.chatType) ? message.to : null;
        return ChatEventMaps.buildEventParams(message.event, message.exts, message.id, message.chatType, message.from,
                message.to, userId, message.createdAt, isHistory, channelId);
    }

    private void notifyState() {
        ImStateSnapshot state = getStateSnapshot();
        if (state.equals(lastState)) {
            return;
        }
        lastState = state;
        events.post(stateListener, listener -> ((Function1) listener).invoke(state));
    }

    private static Function1 deliverTo(Function2 sink, String event) {
        if (sink == null) {
            return null;
        }
        return payload -> sink.invoke(event, payload);
    }

    private static void log(String message) {
        if (debuggable) {
            Log.d("ImClient", message);
        }
    }

    public static final class ImStateSnapshot {
        public final String accountState;
        public final String roomState;
        public final String userId;
        public final String desiredRoomId;
        public final String joinedRoomId;
        public final Integer errorCode;
        public final String errorKind;
        public final boolean recoverable;

        public ImStateSnapshot(String accountState, String roomState, String userId, String desiredRoomId,
                String joinedRoomId, Integer errorCode, String errorKind, boolean recoverable) {
            this.accountState = accountState;
            this.roomState = roomState;
            this.userId = userId;
            this.desiredRoomId = desiredRoomId;
            this.joinedRoomId = joinedRoomId;
            this.errorCode = errorCode;
            this.errorKind = errorKind;
            this.recoverable = recoverable;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImStateSnapshot)) {
                return false;
            }
            ImStateSnapshot other = (ImStateSnapshot) o;
            return Objects.equals(accountState, other.accountState) && Objects.equals(roomState, other.roomState)
                    && Objects.equals(userId, other.userId) && Objects.equals(desiredRoomId, other.desiredRoomId)
                    && Objects.equals(joinedRoomId, other.joinedRoomId) && Objects.equals(errorCode, other.errorCode)
                    && Objects.equals(errorKind, other.errorKind) && recoverable == other.recoverable;
        }

        @Override
        public int hashCode() {
            return Objects.hash(accountState, roomState, userId, desiredRoomId, joinedRoomId, errorCode, errorKind, recoverable);
        }
    }
}
