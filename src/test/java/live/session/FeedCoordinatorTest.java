/*
 * Drives a FeedCoordinator against a LiveApiServer started for each test, with a real
 * AccountSession, TokenStore, DomainRouter and FeedPagerEngine around it, and records the
 * coordinator's chat open and close callbacks. Each test applies a feed pool or moves through it,
 * then polls currentState() while advancing the Robolectric main looper. It checks the playing
 * room, session, overlay, switchGeneration and the RtcEngine connection of each channel. The last
 * test checks FeedRoomParser and parseSession on their own.
 */
package live.session;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import app.account.AccountSession;
import app.account.TokenStore;
import app.bridge.SeamlessEnterAction;
import app.config.EngineDefaults;
import app.domain.DomainConfig;
import app.domain.DomainRouter;
import app.rtc.FeedPagerEngine;

import auth.LoginAssertion;

import com.zb.live.sdk.LiveConfig;

import feed.FeedContext;
import feed.FeedRoomParser;

import io.agora.rtc2.RtcEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import kotlin.Unit;
import kotlinx.coroutines.GlobalScope;

import liveapi.LiveApiServer;

import live.session.FeedCoordinator.Mode;
import live.session.FeedCoordinator.Overlay;
import live.session.FeedCoordinator.State;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedCoordinatorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Entries are "open ROOM" and "close ROOM" in the order the coordinator's callbacks ran, so
     * tests can compare whole sequences.
     */
    private final List<String> chats = Collections.synchronizedList(new ArrayList<>());
    private LiveApiServer server;
    private FeedCoordinator feed;

    @Before
    public void setUp() throws Exception {
        server = LiveApiServer.start();
        String base = server.baseUrl();
        // Assertions for app1 and host7 are signed by the server with a 300 s lifetime, matching
        // the account bound in the TokenStore below.
        LiveConfig config = new LiveConfig("app1", "host7", base, true, null,
                origin -> new LoginAssertion("app1", server.signAssertion("app1", "host7", 300), 300), "https://origin.invalid");
        TokenStore store = new TokenStore(context);
        store.bind("app1", "host7");
        DomainRouter router = new DomainRouter(context, base, (event, data) -> Unit.INSTANCE, () -> Unit.INSTANCE,
                () -> null, GlobalScope.INSTANCE, new DomainConfig(Collections.emptyList(), null), null, true);
        AccountSession auth = new AccountSession(config, store, router::resolveApiUrl, url -> Unit.INSTANCE,
                () -> Unit.INSTANCE, (url, reason) -> Unit.INSTANCE, () -> Unit.INSTANCE, () -> Unit.INSTANCE,
                (url, status) -> false, router::resourceBaseUrl, () -> Unit.INSTANCE);
        FeedPagerEngine rtc = new FeedPagerEngine(context, EngineDefaults.PROFILE);
        rtc.attachContainer(new FrameLayout(context));
        feed = new FeedCoordinator(rtc, auth, store,
                session -> { chats.add("open " + session.roomId); return Unit.INSTANCE; },
                room -> { chats.add("close " + room); return Unit.INSTANCE; });
    }

    @After
    public void tearDown() {
        feed.release();
        server.stop();
        RtcEngine.destroy();
    }

    /**
     * Polls with 50 ms of looper clock and 10 ms of real sleep per round, failing after 10 s of
     * real time with the current room id in the message; a condition already true returns without
     * advancing the looper.
     */
    private void awaitTrue(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out, state room=" + feed.currentState().roomId, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private State await(Predicate<State> condition) {
        awaitTrue(() -> condition.test(feed.currentState()));
        return feed.currentState();
    }

    private State playing(String roomId) {
        // In ROOM mode a room counts as playing only once its session is set; in FEED mode
        // playback alone suffices.
        return await(s -> s.playing && s.roomId.equals(roomId) && (s.mode == Mode.FEED || s.session != null));
    }

    private static RtcEngine.Conn conn(String channel) {
        // Linear search of the engine's connections by channel id; null when no connection has
        // that channel.
        for (RtcEngine.Conn c : RtcEngine.current.connections) {
            if (c.channelId.equals(channel)) {
                return c;
            }
        }
        return null;
    }

    private State enterSecond(boolean hasMore) {
        // Pool 1001, 1002, 1003 entered at index 1, which is room 1002; hasMore tells the
        // coordinator whether the feed has further pages.
        feed.applyFeedPool("1002", FeedContext.RECOMMEND, asList("1001", "1002", "1003"), 1, hasMore);
        return playing("1002");
    }

    @Test
    public void appliedPoolPlaysItsStartRoomWithItsSessionChatAndAWarmNeighbour() {
        State state = enterSecond(false);
        assertEquals(Mode.ROOM, state.mode);
        assertEquals(Overlay.NONE, state.overlay);
        assertEquals(new LiveRoomCapabilities(true, true, false), state.capabilities);
        assertEquals("live_1002", state.session.rtcChannel);
        assertEquals("chatroom_1002", state.session.imChannel);
        assertFalse(state.rtcUpgradedInPlace);
        // The playing room's connection is heard; the next room's connection gets video but stays
        // silent, which is the warm neighbour.
        assertTrue(conn("live_1002").hears(50002));
        awaitTrue(() -> chats.contains("open 1002"));
        awaitTrue(() -> conn("live_1003") != null && conn("live_1003").videoFlowing(50003));
        assertFalse(conn("live_1003").hears(50003));
    }

    @Test
    public void switchesMoveAlongThePoolAndLoadTheFeedsNextPage() {
        // Every real switch raises switchGeneration: 1002 to 1003 and back each give a larger
        // value.
        long first = enterSecond(true).switchGeneration;
        feed.switchRoom(1);
        State third = playing("1003");
        assertTrue(third.switchGeneration > first);
        feed.switchRoom(-1);
        State back = playing("1002");
        assertTrue(back.switchGeneration > third.switchGeneration);

        // Two steps from 1002 is index 3, past the three-room pool, so the coordinator has to load
        // the feed's next page to reach 1004.
        feed.switchRoom(2);
        State paged = playing("1004");
        // From 1004 a step of -5 has no room, so nothing switches and the generation stays the
        // same.
        feed.switchRoom(-5);
        assertEquals(paged.switchGeneration, feed.currentState().switchGeneration);
        // 1004's chat is preset, so no IM room is asked for it, and 1002's is given up.
        awaitTrue(() -> chats.contains("close 1002"));
        assertFalse(chats.contains("open 1004"));
    }

    @Test
    public void seamlessEntryLooksUpTheRoomInTheFeedsNextPages() {
        enterSecond(true);
        List<Object[]> answers = Collections.synchronizedList(new ArrayList<>());
        // 1005 is in none of the pool's rooms, so the action has to find it in later pages; the
        // callback records the code and data of each answer.
        new SeamlessEnterAction("1005", feed, null, null, 1, true, false, 1, (code, message, data) -> {
            answers.add(new Object[] {code, data});
            return Unit.INSTANCE;
        }).invoke();
        // A ticket room whose session does not allow it enters blocked until the page frees it.
        assertEquals(Overlay.BLOCKED, await(s -> s.roomId.equals("1005") && s.session != null).overlay);
        awaitTrue(() -> conn("live_1005") != null);
        assertFalse(conn("live_1005").hears(50005));
        feed.setRoomAccessAllowed("1005", true);
        playing("1005");
        awaitTrue(() -> answers.size() == 1);
        assertEquals(0, answers.get(0)[0]);
        assertEquals("1005", ((JSONObject) answers.get(0)[1]).optString("roomId"));
        // A step back from 1005 lands on 1004, so the page lookup placed 1005 right after 1004 in
        // the pool.
        feed.switchRoom(-1);
        playing("1004");
    }

    @Test
    public void chatSyncTakesTheSessionsChatAndRefusesAnotherSession() throws Exception {
        // A one-room pool whose session comes with a preset chat, so no IM room is opened at
        // entry.
        feed.applyFeedPool("1004", FeedContext.RECOMMEND, asList("1004"), 1, false);
        LiveEnterSession preset = playing("1004").session;
        assertEquals("preset", preset.chat.mode);
        try {
            // A sessionId other than the current one is rejected with code 1003.
            feed.syncChatSession(new JSONObject().put("roomId", "1004").put("sessionId", preset.sessionId + 1));
            fail();
        } catch (LiveSessionException e) {
            assertEquals(1003, e.code);
        }
        // The matching session with chat mode live replaces the preset chat and opens the IM room,
        // which is the only chat callback so far.
        feed.syncChatSession(new JSONObject().put("roomId", "1004").put("sessionId", preset.sessionId)
                .put("chat", new JSONObject().put("mode", "live")));
        assertEquals("live", feed.currentState().session.chat.mode);
        awaitTrue(() -> chats.contains("open 1004"));
        assertEquals(asList("open 1004"), chats);
    }

    @Test
    public void exitToFeedKeepsPlaybackAndRestoreReturnsToTheRecommendFeed() {
        enterSecond(false);
        // A FOLLOW pool replaces the RECOMMEND pool, and 2001 is played from it.
        feed.applyFeedPool("2001", FeedContext.FOLLOW, asList("2001", "1002"), 1, false);
        playing("2001");
        // With the second argument false the exit keeps playing in FEED mode with no session, and
        // 2001's chat is closed.
        feed.exitToFeed(true, false);
        State kept = feed.currentState();
        assertEquals(Mode.FEED, kept.mode);
        assertTrue(kept.playing);
        assertNull(kept.session);
        awaitTrue(() -> chats.contains("close 2001"));

        feed.restoreRecommendFeed();
        // Restoring goes back to the RECOMMEND pool's 1002, playing in FEED mode.
        assertEquals(Mode.FEED, playing("1002").mode);
        // With an empty room id the coordinator enters from the current feed room; the state
        // reports the RTC upgraded in place while still playing.
        feed.seamlessEnter("", null, null, 1, false, false, 0, (state, error) -> Unit.INSTANCE);
        State entered = await(s -> s.mode == Mode.ROOM && s.session != null);
        assertTrue(entered.rtcUpgradedInPlace && entered.playing);

        // With the second argument true the exit clears the room id and stops playback.
        feed.exitToFeed(true, true);
        State closed = feed.currentState();
        assertEquals("", closed.roomId);
        assertFalse(closed.playing);
    }

    @Test
    public void activeRoomIsNotEnteredAgainUnlessItsEntryFailed() {
        // Applying a pool whose start room is already playing leaves switchGeneration unchanged.
        long generation = enterSecond(false).switchGeneration;
        feed.applyFeedPool("1002", FeedContext.RECOMMEND, asList("1002"), 1, false);
        assertEquals(generation, feed.currentState().switchGeneration);

        // Entry of 3001 fails; the state shows the ERROR overlay and the server's message.
        feed.applyFeedPool("3001", FeedContext.RECOMMEND, asList("3001"), 1, false);
        State failed = await(s -> s.errorMessage != null);
        assertEquals(Overlay.ERROR, failed.overlay);
        assertEquals("live room has ended", failed.errorMessage);
        // Applying the failed room again does enter it again, raising the generation.
        feed.applyFeedPool("3001", FeedContext.RECOMMEND, asList("3001"), 1, false);
        assertTrue(feed.currentState().switchGeneration > failed.switchGeneration);
    }

    @Test
    public void sessionsOfReplacedEntriesAreDropped() {
        // Two switches in a row from 1001 end at 1003; 1002's session is dropped, so the only chat
        // opened is 1003's.
        feed.applyFeedPool("1001", FeedContext.RECOMMEND, asList("1001", "1002", "1003"), 1, false);
        feed.switchRoom(1);
        feed.switchRoom(1);
        assertEquals("1003", playing("1003").session.roomId);
        awaitTrue(() -> chats.contains("open 1003"));
        assertEquals(asList("open 1003"), chats);
    }

    @Test
    public void parsingKeepsValidRoomsAndReadsSessions() throws Exception {
        // Trace: the first object gives a; the string, the empty object and the blank id are
        // skipped; room_id gives b; and the repeated a is dropped.
        assertEquals(asList("a", "b"), FeedRoomParser.parse(new JSONArray(
                "[{\"roomId\":\"a\"},\"x\",{},{\"roomId\":\" \"},{\"room_id\":\"b\"},{\"roomId\":\"a\"}]")));
        assertTrue(FeedRoomParser.parse(new JSONArray("[{\"title\":\"t\"},5]")).isEmpty());

        LiveEnterSession session = new LiveEnterSession("r", 7L, "ch", "tok", 3, 4, "im", "key", "u", "t", 99L,
                RoomChatState.Companion.fromJson(new JSONObject(
                        "{\"mode\":\"preset\",\"preset_feed\":{\"generation\":\"g\",\"cursor\":\"c\"}}")),
                100L, 5, 6L, new LiveAccess("ticket", true), true);
        // Round trip: toMap, then JSON, then parseSession gives an equal session.
        assertEquals(session, FeedCoordinator.parseSession(new JSONObject(session.toMap())));
        assertFalse(LiveSessionPolicy.isLiveSessionReady(session));

        // Only roomId, rtcChannel and rtcToken are given: chat stays null, access defaults to free
        // and false, and it is marked unresolved.
        LiveEnterSession bare = FeedCoordinator.parseSession(
                new JSONObject("{\"roomId\":\"r\",\"rtcChannel\":\"c\",\"rtcToken\":\"t\"}"));
        assertNull(bare.chat);
        assertEquals(new LiveAccess("free", false), bare.liveAccess);
        assertFalse(bare.liveAccessResolved);
        try {
            // Without rtcToken, parsing fails with code 502.
            FeedCoordinator.parseSession(new JSONObject("{\"roomId\":\"r\",\"rtcChannel\":\"c\"}"));
            fail();
        } catch (LiveSessionException e) {
            assertEquals(502, e.code);
        }
    }
}
