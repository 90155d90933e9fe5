/*
 * Checks that a video call through AgoraSession connects and shows the remote peer on the
 * TextureView it was given. While the call holds the RTC engine, a second session's join throws
 * and the feed pager's joinChannel is refused. leaveRoom clears the main connection, close removes
 * the engine, and the feed can join again.
 */
package app.rtc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.TextureView;

import app.config.EngineDefaults;

import io.agora.rtc2.RtcEngine;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgoraSessionTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The feed pager shares the RtcEngine with every session made here, which is what the
     * exclusivity checks rely on.
     */
    private final FeedPagerEngine feed = new FeedPagerEngine(app, EngineDefaults.PROFILE);
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        // Resets RtcEngine's static current engine so that no connection leaks into the next test.
        RtcEngine.destroy();
    }

    /**
     * Records the connection and peer callbacks in events; the other four callbacks are ignored.
     */
    private AgoraSession session(TextureView remote) {
        return new AgoraSession(app, feed, remote, new TextureView(app),
                up -> {
                    events.add("connection=" + up);
                    return Unit.INSTANCE;
                },
                peer -> {
                    events.add("peer=" + peer);
                    return Unit.INSTANCE;
                },
                () -> Unit.INSTANCE, message -> Unit.INSTANCE, (name, data) -> Unit.INSTANCE,
                off -> Unit.INSTANCE);
    }

    @Test
    public void videoCallReachesThePeerHoldsTheEngineAndCloses() {
        RtcEngine.setRemoteUser("call-1", 77, true, true);
        TextureView remote = new TextureView(app);
        AgoraSession call = session(remote);
        call.joinRoom("app", "call-1", "tok", 1001, true);
        FeedPagerEngineTest.idle();
        assertTrue(events.contains("connection=true") && events.contains("peer=true"));
        // Peer 77's video is drawn on the remote TextureView passed to the session.
        assertSame(remote, RtcEngine.current.main.canvases.get(77));

        AgoraSession other = session(new TextureView(app));
        assertThrows(IllegalStateException.class, () -> other.joinRoom("app", "call-2", "tok", 1002, false));
        assertFalse(feed.joinChannel("R", "chR", "tok", "app", 1001, 5));

        call.leaveRoom();
        // Leaving clears the main connection but keeps the engine until close.
        assertNull(RtcEngine.current.main);
        call.close();
        assertNull(RtcEngine.current);
        assertTrue(feed.joinChannel("R", "chR", "tok", "app", 1001, 5));
    }
}
