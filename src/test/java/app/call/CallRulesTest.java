/*
 * Checks call rules that need no live call: tone sequencing in PhaseToneController, validation and
 * filtering of call JSON in CallPayloads, and view styling in CallViewStyler. The tone tests build
 * the controller from fake SoundPlayers that write start and stop to a shared log, so each
 * assertion checks the exact order across both tones. Payload tests pin which check fails first
 * and which ids, statuses, kinds and rtc_uid values pass.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    /**
     * One log is shared by every fake player and the error reporter, so interleaving across tones
     * and errors is visible.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Read on each start call, so setting it also affects players that were created earlier.
     */
    private boolean refuse;

    private SoundPlayer sound(String name) {
        return new SoundPlayer() {
            public boolean start() {
                log.add("start " + name);
                return !refuse;
            }

            public void stop() {
                log.add("stop " + name);
            }

            public void release() {
            }
        };
    }

    private PhaseToneController tones() {
        // Each supplier builds a new fake on demand. The error reporter logs the exception message
        // alongside the tone events.
        PhaseToneController tones = new PhaseToneController(() -> sound("waiting"), () -> sound("hangup"), e -> {
            log.add("error " + e.getMessage());
            return Unit.INSTANCE;
        });
        // Tests start with sound on. The muting test turns it off itself.
        tones.setSoundEnabled(true);
        return tones;
    }

    @Test
    public void waitingToneRingsOnceWhileRingingAndTheHangUpToneFollowsOnlyARingingCall() {
        PhaseToneController tones = tones();
        // A repeated ringing does not restart the waiting tone, active stops it, and the hang-up
        // tone plays once on ended and not again on failed.
        tones.onPhaseChanged("ringing", false);
        tones.onPhaseChanged("ringing", false);
        tones.onPhaseChanged("active", false);
        tones.onPhaseChanged("ended", false);
        tones.onPhaseChanged("failed", false);
        assertEquals(List.of("start waiting", "stop waiting", "start hangup"), log);

        log.clear();
        PhaseToneController early = tones();
        // A call that fails without ever ringing plays nothing.
        early.onPhaseChanged("failed", false);
        assertEquals(List.of(), log);

        // The log is not cleared here, which is fine because early logged nothing. A hang-up
        // during ringing stops the waiting tone and plays the hang-up tone.
        PhaseToneController hangingUp = tones();
        hangingUp.onPhaseChanged("ringing", false);
        hangingUp.onPhaseChanged("ringing", true);
        assertEquals(List.of("start waiting", "stop waiting", "start hangup"), log);
    }

    @Test
    public void mutedEndMarksTheHangUpToneAndARefusedStartIsReported() {
        PhaseToneController tones = tones();
        // Rejected while muted plays no sound but still sets hangupPlayed. So after sound returns,
        // ended does not play the tone late.
        tones.onPhaseChanged("ringing", false);
        tones.setSoundEnabled(false);
        tones.onPhaseChanged("rejected", false);
        tones.setSoundEnabled(true);
        tones.onPhaseChanged("ended", false);
        assertTrue(tones.hangupPlayed);
        assertEquals(List.of("start waiting", "stop waiting"), log);

        log.clear();
        // When start reports failure, the player is stopped, the error is reported and the player
        // reference is dropped.
        refuse = true;
        PhaseToneController refused = tones();
        refused.onPhaseChanged("ringing", false);
        assertEquals(List.of("start waiting", "stop waiting", "error 无法播放拨打提示音"), log);
        assertEquals(null, refused.ringbackController.player);
    }

    @Test
    public void callJsonChecksRunIdStatusKindInOrder() throws Exception {
        CallPayloads p = CallPayloads.INSTANCE;
        // Ids must be plain positive digit strings without a leading zero. A 20-digit id still
        // passes, so it is not limited to long.
        for (String id : new String[] {"0", "007", "-5", "", "1a"}) {
            assertFalse(id, p.isValidCallId(id));
        }
        assertTrue(p.isValidCallId("12345678901234567890"));
        // The mismatched id is reported even though the status is also bad, so the id is checked
        // first. A null expected id skips that check.
        assertRefused("通话编号不匹配", "{\"call_id\":\"12\",\"status\":\"bogus\",\"kind\":\"x\"}", "13");
        assertRefused("通话状态无效", "{\"call_id\":\"12\",\"status\":\"failed\",\"kind\":\"x\"}", null);
        assertRefused("通话类型无效", "{\"call_id\":\"12\",\"status\":\"active\",\"kind\":\"audio\"}", "12");
        JSONObject good = new JSONObject("{\"call_id\":\"12\",\"status\":\"ringing\",\"kind\":\"voice\",\"rtc_uid\":\"5\"}");
        // A valid object comes back equal. filterFields drops rtc_uid and keeps the three call
        // fields.
        assertEquals(good, p.validateCall(good, null));
        assertEquals("{\"call_id\":\"12\",\"kind\":\"voice\",\"status\":\"ringing\"}", p.filterFields(good).toString());
    }

    private static void assertRefused(String message, String json, String expected) {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> CallPayloads.INSTANCE.validateCall(new JSONObject(json), expected));
        assertEquals(message, e.getMessage());
    }

    @Test
    public void rtcUidIsAnUnsignedThirtyTwoBitValueAndOnlyRingingCancels() throws Exception {
        CallPayloads p = CallPayloads.INSTANCE;
        // 4294967295 is 2^32−1, which fits in 32 unsigned bits and reads back as the Java int −1.
        // A plain JSON number is accepted as well as a string.
        assertEquals(-1, p.parseRtcUid(new JSONObject("{\"rtc_uid\":\"4294967295\"}")));
        assertEquals(7, p.parseRtcUid(new JSONObject("{\"rtc_uid\":7}")));
        // A missing value, zero, 2^32 (one past the unsigned range) and non-digits are all
        // rejected.
        for (String bad : new String[] {"{}", "{\"rtc_uid\":\"0\"}", "{\"rtc_uid\":\"4294967296\"}", "{\"rtc_uid\":\"x\"}"}) {
            assertThrows(IllegalArgumentException.class, () -> p.parseRtcUid(new JSONObject(bad)));
        }
        // Only ringing cancels. Every other status, known or not, falls back to hangup.
        assertEquals("cancel", p.mapStatusToAction("ringing"));
        assertEquals("hangup", p.mapStatusToAction("connecting"));
        assertEquals("hangup", p.mapStatusToAction("whatever"));
    }

    @Test
    public void onlyAnActiveVideoCallShowsVideoAndAPeerCameraOffGoesBlack() throws Exception {
        View root = new View(RuntimeEnvironment.getApplication());
        View remote = new View(RuntimeEnvironment.getApplication());
        View local = new View(RuntimeEnvironment.getApplication());
        // The peer's camera is off, so the remote view is hidden by alpha 0 over a black root,
        // while the local preview stays visible.
        CallViewStyler.applyCallLayout(root, remote, local,
                new JSONObject("{\"kind\":\"video\",\"phase\":\"active\",\"peerPresent\":true,\"peerCameraOff\":true}"));
        assertEquals(View.VISIBLE, local.getVisibility());
        assertEquals(0f, remote.getAlpha(), 0f);
        assertEquals(Color.BLACK, ((android.graphics.drawable.ColorDrawable) root.getBackground()).getColor());
        // With the peer's camera on and camera false, the local view is gone and the remote view
        // is fully opaque on the dark call background.
        CallViewStyler.applyCallLayout(root, remote, local,
                new JSONObject("{\"kind\":\"video\",\"phase\":\"active\",\"peerPresent\":true,\"camera\":false}"));
        assertEquals(View.GONE, local.getVisibility());
        assertEquals(1f, remote.getAlpha(), 0f);
        assertEquals(Color.rgb(5, 12, 25), ((android.graphics.drawable.ColorDrawable) root.getBackground()).getColor());
    }
}
