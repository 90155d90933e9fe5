/*
 * Drives ImClient against the in-process ImService under Robolectric. Each test registers an
 * account under a fresh app id, connects with a token and a request number, joins rooms with a
 * join version, and watches the state listener, the four sinks and the state snapshot. Delayed
 * history replay and logout are observed by idling or advancing the main looper.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.ImService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImClientTest {
    private static int seq;
    /**
     * The static counter gives every test instance its own app id, so accounts and rooms
     * registered under an earlier test's id are not touched.
     */
    private final String app = "app" + (++seq);
    private final List<String> states = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<Map<String, Object>> data = new ArrayList<>();
    private ImClient im;

    @Before
    public void setUp() {
        ImService.registerAccount(app, "u1", "tok");
        im = new ImClient(RuntimeEnvironment.getApplication());
        // Records each state change as account/room.
        im.setStateListener(s -> {
            states.add(s.accountState + "/" + s.roomState);
            return Unit.INSTANCE;
        });
        // One sink serves all four routes, so the event-name prefix shows which route carried each
        // message.
        kotlin.jvm.functions.Function2<String, Map<String, Object>, Unit> sink = (event, map) -> {
            events.add(event + ":" + map.get("customEvent"));
            data.add(map);
            return Unit.INSTANCE;
        };
        im.setMessageSink(sink);
        im.setRoomSink(sink);
        im.setSignalSink(sink);
        im.setCallSink(sink);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Map<String, String> exts(String key, String value) {
        return Collections.singletonMap(key, value);
    }

    /**
     * Joins with version 5, then advances five seconds so the history replay has finished before
     * clearing what it produced.
     */
    private void joinRoom(String roomId) {
        im.connect(app, "u1", "tok", 1);
        im.setDesiredRoom(roomId, 5);
        idle();
        advance(5000);
        events.clear();
        data.clear();
    }

    @Test
    public void connectReachesConnected() {
        im.connect(app, "u1", "tok", 1);
        idle();
        // A good connect reaches connected in a single state change and stays recoverable.
        assertEquals(Collections.singletonList("connected/none"), states);
        assertEquals("u1", im.getUserId());
        assertTrue(im.getStateSnapshot().recoverable);
    }

    @Test
    public void wrongTokenIsTerminalUntilNewCredentials() {
        // A bad token makes the account terminal and not recoverable. The older request 1 is then
        // ignored, while request 3 connects without any idling.
        im.connect(app, "u1", "bad", 2);
        idle();
        ImClient.ImStateSnapshot state = im.getStateSnapshot();
        assertEquals("terminal", state.accountState);
        assertEquals("auth", state.errorKind);
        assertEquals(Integer.valueOf(ImService.AUTH_FAILED), state.errorCode);
        assertFalse(state.recoverable);
        // An older connect is stale; a newer one with the right token connects.
        im.connect(app, "u1", "tok", 1);
        assertEquals("terminal", im.getStateSnapshot().accountState);
        im.connect(app, "u1", "tok", 3);
        assertEquals("connected", im.getStateSnapshot().accountState);
    }

    @Test
    public void joiningReplaysHistoryOnSchedule() {
        // Four stored messages. Joining delivers enter_room and the first chat at once, the second
        // chat at 100 ms, the third at 600 ms, and history_complete only at 1100 ms.
        ImService.sendToRoom(app, "u2", "r1", "chat", exts("text", "a"));
        ImService.sendToRoom(app, "u3", "r1", "enter_room", exts("nick", "c"));
        ImService.sendToRoom(app, "u2", "r1", "chat", exts("text", "b"));
        ImService.sendToRoom(app, "u1", "r1", "chat", exts("text", "c"));
        im.connect(app, "u1", "tok", 1);
        im.setDesiredRoom("r1", 5);
        idle();
        assertEquals("connected/joined", states.get(states.size() - 1));
        assertEquals(List.of("im_room_message:enter_room", "im_room_message:chat"), events);
        advance(100);
        assertEquals(3, events.size());
        advance(500);
        assertEquals(4, events.size());
        advance(499);
        assertEquals(4, events.size());
        advance(1);
        assertEquals("im_room_message:history_complete", events.get(4));
        // The count covers the three chats only, not enter_room. The own message from u1 is the
        // last one and is marked mine.
        assertEquals(3, data.get(4).get("historyChatCount"));
        StringBuilder texts = new StringBuilder();
        for (Map<String, Object> map : data.subList(1, 4)) {
            texts.append(((Map<?, ?>) map.get("customExts")).get("text"));
            assertEquals(Boolean.TRUE, map.get("isHistory"));
        }
        assertEquals("abc", texts.toString());
        assertEquals(Boolean.TRUE, data.get(3).get("isMine"));
    }

    @Test
    public void messagesReachTheirSinks() {
        joinRoom("r1");
        // The return value is how many receivers got the message: one joined client. The r2
        // message reaches no one.
        assertEquals(1, ImService.sendToRoom(app, "u2", "r1", "gift", exts("n", "1")));
        ImService.sendToRoom(app, "u2", "r2", "gift", exts("n", "2"));
        ImService.sendToUser(app, "u2", "u1", "onevone_invite", exts("call_id", "c9"));
        ImService.sendToUser(app, "u2", "u1", "note", exts("type", "toast"));
        ImService.sendToUser(app, "u2", "u1", "dm", exts("text", "hi"));
        idle();
        // onevone_invite is routed to the call sink, the toast note to the signal sink and the
        // plain dm to the message sink.
        assertEquals(List.of("im_room_message:gift", "im_call:onevone_invite", "im_signal:note", "im_message:dm"), events);
        assertEquals(Boolean.FALSE, data.get(0).get("isMine"));
        assertEquals("r1", data.get(0).get("channelId"));
        assertEquals("single", data.get(1).get("chatType"));
    }

    @Test
    public void fenceLeavesRoomAndDropsItsEvents() {
        joinRoom("r1");
        ImService.sendToRoom(app, "u2", "r1", "gift", exts("n", "1"));
        // Fence 6 overtakes join 5, so the undelivered gift is dropped, the room is left, and the
        // room now has no receivers.
        im.applyRoomFence(6);
        idle();
        assertTrue(events.isEmpty());
        assertEquals("none", im.getStateSnapshot().roomState);
        assertEquals(0, ImService.sendToRoom(app, "u2", "r1", "gift", exts("n", "2")));
        // A join older than the fence stays out.
        im.setDesiredRoom("r1", 5);
        assertEquals("none", im.getStateSnapshot().roomState);
        im.setDesiredRoom("r1", 7);
        assertEquals("joined", im.getStateSnapshot().roomState);
    }

    @Test
    public void releaseLogsOutOnceAndDropsCallbacks() throws Exception {
        im.connect(app, "u1", "tok", 1);
        idle();
        int seen = states.size();
        ImService.sendToUser(app, "u2", "u1", "dm", exts("text", "late"));
        // The dm sent just before release must never reach a sink.
        im.release();
        awaitLogoutCode();
        // After release the user has no receivers left, and a later connect does not bring the
        // client back.
        assertEquals(0, ImService.sendToUser(app, "u2", "u1", "dm", exts("text", "gone")));
        im.connect(app, "u1", "tok", 2);
        // A second release answers from the first logout; logging out again would give 403.
        im.release();
        awaitLogoutCode();
        idle();
        assertTrue(events.isEmpty());
        assertEquals(seen, states.size());
        assertEquals("terminal", im.getStateSnapshot().accountState);
    }

    /**
     * Polls up to 500 times at 10 ms, idling each round, until logout sets an error code, then
     * expects code 0.
     */
    private void awaitLogoutCode() throws InterruptedException {
        for (int i = 0; i < 500 && im.getStateSnapshot().errorCode == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(Integer.valueOf(0), im.getStateSnapshot().errorCode);
    }
}
