/*
 * Exercises FeedPagerEngine against RtcEngine's static state. Each room joins channel "ch" plus
 * the room id. The room that has been switched away from stays joined with its video flowing but
 * muted and invisible, and switching back reuses its connection. A further room evicts the oldest
 * kept one and reuses its view, and leaveChannel drops every connection. Helpers publish a host in
 * a room, join and idle, and look up connections by channel.
 */
package app.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import app.config.EngineDefaults;

import io.agora.rtc2.RtcEngine;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedPagerEngineTest {
    private final FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
    private final FeedPagerEngine feed = new FeedPagerEngine(RuntimeEnvironment.getApplication(), EngineDefaults.PROFILE);

    @After
    public void tearDown() {
        RtcEngine.destroy();
    }

    /**
     * Advances the main looper by 100 ms so that posted engine callbacks run; AgoraSessionTest
     * uses it too.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Linear search of the engine's connections; null means the channel has been left or evicted.
     */
    static RtcEngine.Conn conn(String channel) {
        for (RtcEngine.Conn c : RtcEngine.current.connections) {
            if (c.channelId.equals(channel)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Publishes uid in the room's channel, for example room "A" and 501 in "chA".
     */
    private void host(String room, int uid) {
        RtcEngine.setRemoteUser("ch" + room, uid, true, true);
    }

    private void join(String room, int hostUid) {
        assertTrue(feed.joinChannel(room, "ch" + room, "tok" + room, "app", 1001, hostUid));
        idle();
    }

    @Test
    public void joinsSwitchesBackToTheWarmRoomAndLeaves() {
        feed.attachContainer(container);
        join("A", 501);
        RtcEngine.Conn a = conn("chA");
        assertTrue(a.joined);
        // Joined, but nothing plays until the host's video arrives.
        assertFalse(feed.isPlaying());

        host("A", 501);
        idle();
        View viewA = a.canvases.get(501);
        // The host's canvas goes into the attached container and becomes visible.
        assertSame(container, viewA.getParent());
        assertEquals(View.VISIBLE, viewA.getVisibility());
        assertTrue(a.videoFlowing(501) && a.hears(501));
        assertTrue(feed.isPlaying());

        host("B", 502);
        join("B", 502);
        RtcEngine.Conn b = conn("chB");
        assertTrue(b.hears(502));
        assertEquals(View.VISIBLE, b.canvases.get(502).getVisibility());
        // Switching to B keeps A joined with video flowing but stops its audio and hides its view.
        assertTrue(a.joined && a.videoFlowing(501));
        assertFalse(a.hears(501));
        assertEquals(View.INVISIBLE, viewA.getVisibility());
        assertEquals("B", feed.currentRoomId());

        join("A", 501);
        // Returning to A reuses the same connection, with no rejoin.
        assertSame(a, conn("chA"));
        assertTrue(a.hears(501) && feed.isPlaying());
        assertFalse(b.hears(502));

        feed.leaveChannel();
        idle();
        assertTrue(RtcEngine.current.connections.isEmpty());
        assertFalse(feed.isPlaying());
        assertNull(feed.currentRoomId());
    }

    @Test
    public void blankTokenIsRefused() {
        // A token made only of a space is refused before any engine exists.
        assertFalse(feed.joinChannel("R", "chR", " ", "app", 1001, 1));
        idle();
        assertNull(RtcEngine.current);
        assertNull(feed.currentRoomId());
    }

    @Test
    public void newRoomEvictsTheOldestWarmRoomAndRevealsOnARecycledView() {
        for (int i = 1; i <= 4; i++) {
            host("E" + i, 700 + i);
        }
        join("E1", 701);
        View first = conn("chE1").canvases.get(701);
        join("E2", 702);
        join("E3", 703);
        // Joining E3 evicts E1, the oldest kept room.
        assertNull(conn("chE1"));
        join("E4", 704);
        assertNull(conn("chE2"));
        assertTrue(conn("chE3").joined);
        RtcEngine.Conn e4 = conn("chE4");
        // E4 shows on the view E1 first used.
        assertSame(first, e4.canvases.get(704));
        assertTrue(e4.hears(704) && feed.isPlaying());
    }

    @Test
    public void withoutReuseThePreviousRoomIsLeft() {
        // With reuse off, joining D2 leaves D1 instead of keeping it.
        feed.setReuseEnabled(false);
        host("D1", 801);
        host("D2", 802);
        join("D1", 801);
        join("D2", 802);
        assertNull(conn("chD1"));
        assertTrue(conn("chD2").hears(802));
    }
}
