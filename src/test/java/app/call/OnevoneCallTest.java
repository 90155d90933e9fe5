/*
 * Runs the one-to-one call screen end to end under Robolectric. Each test starts a local
 * LiveApiServer, initializes LiveSDK against it, opens a call through SdkRuntime as the dispatcher
 * would, and builds the activity from the intent that call launched. Tests answer as the peer
 * through the server, advance the main looper by the screen's poll interval, and check status
 * text, views, the RTC engine and which MediaPlayer is playing. tearDown destroys the screen,
 * resets SdkRuntime, stops the server and destroys the engine.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.bridge.SdkRuntime;

import auth.LoginAssertion;

import com.example.qysqclient.R;
import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.LiveTheme;
import com.zb.live.sdk.onevone.OnevoneCallActivity;

import io.agora.rtc2.RtcEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.BuildersKt;

import liveapi.LiveApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnevoneCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in creation order. tone() scans it for the player that is
     * currently started.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private LiveApiServer server;
    private ActivityController<OnevoneCallActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = LiveApiServer.start();
        // Every media source reports a 300 ms duration and no preparation delay, so the shadow
        // players prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The assertion provider asks the local server to sign a fresh login assertion for the
        // same app and host ids each time it is called.
        LiveSDK.initialize(app, new LiveConfig("app1", "host7", server.baseUrl(), true, null,
                origin -> new LoginAssertion("app1", server.signAssertion("app1", "host7", 300), 300), "https://o.invalid"),
                LiveTheme.LIGHT);
    }

    @After
    public void tearDown() {
        // Stays null when a test fails before start builds the screen.
        if (controller != null) {
            controller.destroy();
        }
        SdkRuntime.INSTANCE.resetRuntime();
        server.stop();
        RtcEngine.destroy();
    }

    /**
     * Runs a suspend function to completion on the test thread through runBlocking, handing it the
     * coroutine's continuation so Java can call suspend APIs.
     */
    private static <T> T block(Function1<Continuation<? super T>, Object> body) throws Exception {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> body.invoke(cont));
    }

    /** call_start as the dispatcher runs it, then the screen it starts. */
    private OnevoneCallActivity start(String params) throws Exception {
        JSONObject json = new JSONObject(params);
        block(cont -> SdkRuntime.INSTANCE.openOnevoneCall(json, cont));
        // The next started activity is the intent openOnevoneCall launched. setup takes the screen
        // through create, start and resume.
        controller = Robolectric.buildActivity(OnevoneCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return controller.get();
    }

    /**
     * Server replies arrive on other threads, so this polls up to 500 times at 10 ms (about five
     * seconds), idling the main looper each round, and fails if the condition never holds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void poll() {
        // Advances the clock by exactly one poll interval, so the screen runs one poll of the
        // server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OnevoneCallActivity.POLL_MS));
    }

    /** The tone playing: true for the looping waiting tone, false for the hang-up tone, null for none. */
    private Boolean tone() {
        // Idles first so tone changes posted to the main thread have been applied.
        shadowOf(Looper.getMainLooper()).idle();
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() == State.STARTED) {
                // The waiting tone loops and the hang-up tone does not, so isLooping tells them
                // apart.
                return player.isLooping();
            }
        }
        return null;
    }

    private boolean shows(OnevoneCallActivity screen, int label) {
        return app.getString(label).contentEquals(((TextView) screen.findViewById(R.id.call_status)).getText());
    }

    @Test
    public void videoCallAcceptedGoesActiveThenHangsUpWithTheToneAndCloses() throws Exception {
        OnevoneCallActivity screen = start("{\"peer_id\":7,\"kind\":\"video\"}");
        View remote = screen.findViewById(R.id.call_remote_view);
        View local = screen.findViewById(R.id.call_local_view);
        assertTrue(shows(screen, R.string.call_ringing));
        // A new call shows ringing and plays the looping waiting tone.
        assertEquals(Boolean.TRUE, tone());

        assertTrue(LiveApiServer.answerCall(null, true));
        // One poll picks up the answer. Going active also waits on the RTC join that reveals the
        // remote view, hence await.
        poll();
        await(() -> shows(screen, R.string.call_active) && remote.getAlpha() == 1f);
        assertEquals(View.VISIBLE, local.getVisibility());
        // An active video call previews and publishes the camera, and the waiting tone has
        // stopped.
        assertTrue(RtcEngine.current.previewing && RtcEngine.current.main.publishCamera);
        assertNull(tone());

        // The click switches to the hang-up tone and hides the local view at once, before the
        // server confirms the end.
        screen.findViewById(R.id.call_hangup).performClick();
        assertEquals(Boolean.FALSE, tone());
        assertEquals(View.GONE, local.getVisibility());
        await(() -> shows(screen, R.string.call_ended));
        assertEquals(Boolean.FALSE, tone());
        // Once ended, the engine is released, and the screen finishes only after its close delay.
        assertNull(RtcEngine.current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OnevoneCallActivity.CLOSE_DELAY_MS));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void voiceCallRejectedEndsRejectedWithoutVideoViews() throws Exception {
        OnevoneCallActivity screen = start("{\"peer_id\":8,\"kind\":\"voice\"}");
        assertTrue(LiveApiServer.answerCall(null, false));
        poll();
        await(() -> shows(screen, R.string.call_rejected));
        // A rejected voice call never reveals either video view and ends with the hang-up tone.
        assertEquals(0f, screen.findViewById(R.id.call_remote_view).getAlpha(), 0f);
        assertEquals(View.GONE, screen.findViewById(R.id.call_local_view).getVisibility());
        assertEquals(Boolean.FALSE, tone());
        assertNull(RtcEngine.current);
    }

    @Test
    public void imCallEventsReachTheScreenAndABadCallJsonIsRefusedWithItsMessage() throws Exception {
        OnevoneCallActivity screen = start("{\"peer_id\":10,\"kind\":\"video\"}");
        // The call id comes from the JSON in the call extra that started the screen.
        String id = new JSONObject(screen.getIntent().getStringExtra("call")).getString("call_id");
        // Each row holds the id sent, the status sent and the toast message the screen should
        // show.
        String[][] refused = {
                {id, "talking", "通话状态无效"},
                {"0" + id, "active", "通话编号不匹配"},
        };
        for (String[] bad : refused) {
            event(id, "{\"call_id\":\"" + bad[0] + "\",\"status\":\"" + bad[1] + "\",\"kind\":\"video\"}");
            assertEquals(bad[2], ShadowToast.getTextOfLatestToast());
            // A refused event leaves the screen in ringing.
            assertTrue(shows(screen, R.string.call_ringing));
        }
        // Once IM says the call is active, cancelling its start leaves it alone.
        event(id, "{\"call_id\":\"" + id + "\",\"status\":\"active\",\"kind\":\"video\"}");
        // cancelStart returns null here, and the screen stays active.
        assertNull(block(cont -> OnevoneCallActivity.Companion.cancelStart(cont)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(screen, R.string.call_active));
        event(id, "{\"call_id\":\"" + id + "\",\"status\":\"timeout\",\"kind\":\"video\"}");
        assertTrue(shows(screen, R.string.call_timeout));
    }

    /**
     * Delivers an event in the shape the SDK's im_call callback uses, then idles so the screen's
     * main-thread handling runs before the caller asserts.
     */
    private static void event(String id, String payload) {
        OnevoneCallActivity.onSdkEvent("im_call", Map.of("customEvent", "onevone_status",
                "customExts", Map.of("call_id", id, "payload", payload)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
