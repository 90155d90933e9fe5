package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.account.AccountSession;
import app.account.TokenStore;
import app.bridge.CallStartKt;
import app.config.EngineDefaults;
import app.rtc.FeedPagerEngine;

import auth.LoginAssertion;

import com.example.qysqclient.R;
import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.onevone.OnevoneCallActivity;

import io.agora.rtc2.RtcEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnevoneCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FeedPagerEngine feed = new FeedPagerEngine(app, EngineDefaults.PROFILE);
    private LiveApiServer server;
    private ActivityController<OnevoneCallActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = LiveApiServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        LiveConfig config = new LiveConfig("app1", "host7", server.baseUrl(), true, null,
                origin -> new LoginAssertion("app1", server.signAssertion("app1", "host7", 300), 300), "https://o.invalid");
        TokenStore store = new TokenStore(app);
        store.bind("app1", "host7");
        AccountSession auth = new AccountSession(config, store, path -> server.baseUrl() + path,
                url -> Unit.INSTANCE, () -> Unit.INSTANCE, (url, why) -> Unit.INSTANCE, () -> Unit.INSTANCE,
                () -> Unit.INSTANCE, (url, status) -> false, () -> "", () -> Unit.INSTANCE);
        OnevoneCallActivity.setRuntimeParts(() -> new OnevoneCallActivity.Parts(auth, feed, store));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        OnevoneCallActivity.setRuntimeParts(null);
        server.stop();
        RtcEngine.destroy();
    }

    private static <T> T block(Function1<Continuation<? super T>, Object> body) throws Exception {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> body.invoke(cont));
    }

    /** call_start as the dispatcher runs it, then the screen it starts. */
    private OnevoneCallActivity start(String params) throws Exception {
        JSONObject json = new JSONObject(params);
        block(cont -> OnevoneCallActivity.open(app, json, cont));
        controller = Robolectric.buildActivity(OnevoneCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return controller.get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OnevoneCallActivity.POLL_MS));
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
        assertTrue(screen.getTones().ringbackController.player != null);

        assertTrue(LiveApiServer.answerCall(null, true));
        poll();
        await(() -> shows(screen, R.string.call_active) && remote.getAlpha() == 1f);
        assertEquals(View.VISIBLE, local.getVisibility());
        assertTrue(RtcEngine.current.previewing && RtcEngine.current.main.publishCamera);
        assertNull(screen.getTones().ringbackController.player);

        screen.findViewById(R.id.call_hangup).performClick();
        RawSoundPlayer tone = (RawSoundPlayer) screen.getTones().player;
        assertEquals(R.raw.call_hangup, tone.rawResId);
        assertEquals(View.GONE, local.getVisibility());
        await(() -> shows(screen, R.string.call_ended));
        assertTrue(tone.mediaPlayer.isPlaying());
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
        assertEquals(0f, screen.findViewById(R.id.call_remote_view).getAlpha(), 0f);
        assertEquals(View.GONE, screen.findViewById(R.id.call_local_view).getVisibility());
        assertEquals(R.raw.call_hangup, ((RawSoundPlayer) screen.getTones().player).rawResId);
        assertNull(RtcEngine.current);
    }

    @Test
    public void cancelStartWhileRingingCancelsTheCall() throws Exception {
        OnevoneCallActivity screen = start("{\"peer_id\":9,\"kind\":\"video\"}");
        List<Object> answer = new ArrayList<>();
        block(cont -> CallStartKt.cancelCallStart((code, message, data) -> {
            answer.add(code);
            answer.add(data);
            return Unit.INSTANCE;
        }, cont));
        assertEquals(0, answer.get(0));
        assertEquals("cancelled", ((JSONObject) answer.get(1)).optString("status"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(screen, R.string.call_cancelled));
        assertFalse(LiveApiServer.answerCall(null, true));
    }

    @Test
    public void imCallEventsReachTheScreenAndABadCallJsonIsRefusedWithItsMessage() throws Exception {
        OnevoneCallActivity screen = start("{\"peer_id\":10,\"kind\":\"video\"}");
        String id = new JSONObject(screen.getIntent().getStringExtra("call")).getString("call_id");
        String[][] refused = {
                {id, "talking", "通话状态无效"},
                {"0" + id, "active", "通话编号不匹配"},
        };
        for (String[] bad : refused) {
            event(id, "{\"call_id\":\"" + bad[0] + "\",\"status\":\"" + bad[1] + "\",\"kind\":\"video\"}");
            assertEquals(bad[2], ShadowToast.getTextOfLatestToast());
            assertTrue(shows(screen, R.string.call_ringing));
        }
        event(id, "{\"call_id\":\"" + id + "\",\"status\":\"timeout\",\"kind\":\"video\"}");
        assertTrue(shows(screen, R.string.call_timeout));
    }

    private static void event(String id, String payload) {
        OnevoneCallActivity.onSdkEvent("im_call", Map.of("customEvent", "onevone_status",
                "customExts", Map.of("call_id", id, "payload", payload)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
