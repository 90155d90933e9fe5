/*
 * Drives the live container's page-facing bridge actions on top of LiveHost. Each test opens
 * embedded container 5, sends actions through the page's WebView and compares the "code message
 * data" string built by bridge(). It also checks side effects visible under Robolectric (started
 * activities, clipboard, window flags, view visibility) and on the test server, IM service and RTC
 * engine. Actions that answer later are sent with PageSide.send and their response is polled by
 * id. Events pushed to the page are read by name with PageSide.events.
 */
package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.example.qysqclient.R;
import app.bridge.SdkRuntime;

import com.zb.live.sdk.CustomerServiceActivity;
import com.zb.live.sdk.onevone.OnevoneCallActivity;

import example.DartSide;
import example.PageSide;

import im.ImService;

import io.agora.rtc2.RtcEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The page's bridge actions, called through the embedded container's JS interface. */
public class BridgeActionsTest extends LiveHost {

    /**
     * Pops the next started activity from the application shadow; each call consumes one, so calls
     * must follow the order of the starts.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Answers the pick the page asked for as the gallery does: a file, or a cancel for null. */
    private JSONObject pick(String action, File picked, Object... params) {
        // Sent without waiting, because the answer only comes once the picker result is delivered.
        String id = PageSide.send(page, action, json(params));
        ShadowActivity shadow = shadowOf(activity);
        // Waits up to five seconds for the action to launch its picker for a result.
        DartSide.waitFor(() -> shadow.peekNextStartedActivityForResult() != null, 5_000);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // A file answers RESULT_OK with its file Uri as data; null answers RESULT_CANCELED with no
        // data intent.
        shadow.receiveResult(request.intent, picked != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                picked != null ? new Intent().setData(Uri.fromFile(picked)) : null);
        DartSide.waitFor(() -> PageSide.response(id) != null, 10_000);
        return PageSide.response(id);
    }

    @Test
    public void account() {
        openEmbedded(5);
        // The regex requires an accessToken of exactly 48 lowercase hex digits.
        assertTrue(bridge("auth_getSession").matches("0 success \\{\"appId\":\"app1\".*\"accessToken\":\"[0-9a-f]{48}\".*"));
        assertEquals("400 body required null", bridge("auth_codeLogin"));
        // The send-code request makes the server hold a code for the phone, which lastCode reads
        // back for the login below.
        bridge("http_request", "method", "POST", "path", "/api/auth/send-code", "body", json("phone", "13800000000"));
        String login = bridge("auth_codeLogin", "body", json("phone", "13800000000", "code", server.lastCode("13800000000")));
        assertTrue(login, login.startsWith("0 success {") && login.contains("\"phone\":\"13800000000\""));
    }

    @Test
    public void httpRequests() {
        openEmbedded(5);
        assertEquals("0 success {\"httpStatus\":200,\"body\":{\"code\":0,\"message\":\"ok\",\"data\":{\"diamond\":0,\"diamondDebt\":0}}}",
                bridge("http_request", "method", "GET", "path", "/api/wallet/balance"));
        assertEquals("0 managed_by_native {\"httpStatus\":200,\"body\":{\"code\":0,\"data\":{\"managed_by_native\":true,\"heartbeat_interval_sec\":20}}}",
                bridge("http_request", "method", "POST", "path", "/api/lifecycle/heartbeat"));
        // With no path the request is refused with 400 before anything is sent.
        assertEquals("400 path required null", bridge("http_request", "method", "GET"));
        // A request that would never end (a stream) is cancelled by its id.
        String stream = PageSide.send(page, "http_request", json("requestId", "r1", "method", "GET",
                "path", "/api/chat/stream", "query", json("streamId", "s1")));
        assertEquals("0 success null", bridge("http_cancel", "requestId", "r1"));
        DartSide.waitFor(() -> PageSide.response(stream) != null, 10_000);
        // The cancelled stream's pending response is answered with code 500.
        assertEquals(500, PageSide.response(stream).optInt("code"));
    }

    @Test
    public void chatAndIm() throws Exception {
        openEmbedded(5);
        assertTrue(bridge("im_connectExisting").startsWith("0 success {\"exists\":true,\"started\":true,\"ready\":true"));
        // Records how many state events exist before the replay, so get(states) reads the first
        // event the replay pushes.
        int states = PageSide.events("im_state").size();
        assertEquals("0 success null", bridge("im_replayState"));
        assertEquals("connected", PageSide.events("im_state").get(states).getString("accountState"));

        // substring(10) drops the ten characters of "0 success ", leaving the data JSON.
        String accountId = new JSONObject(bridge("auth_getSession").substring(10)).getString("accountSessionId");
        // An account id other than the session's own is refused with 1003.
        assertEquals("1003 account changed null", bridge("live_connectChat", "accountId", "another"));
        assertTrue(bridge("live_connectChat", "accountId", accountId).startsWith("0 success {\"exists\":true"));

        assertEquals("400 streamId required null", bridge("chat_subscribe"));
        assertEquals("0 started null", bridge("chat_subscribe", "streamId", "s1"));
        bridge("http_request", "method", "POST", "path", "/api/chat/send", "body", json("streamId", "s1", "text", "hi"));
        List<JSONObject> chat = PageSide.events("chat_event");
        // The chat send is delivered as an event later, so the test waits up to ten seconds for
        // the first one.
        DartSide.waitFor(() -> PageSide.events("chat_event").size() > 0, 10_000);
        JSONObject event = PageSide.events("chat_event").get(0);
        assertEquals("message s1 hi", event.getString("type") + " " + event.getString("streamId") + " "
                + event.getJSONObject("event").getString("text"));
        assertEquals("0 stopped null", bridge("chat_stop", "streamId", "s1"));
    }

    private JSONObject state() {
        try {
            // Strips "0 success " as above; the checked JSONException is rethrown unchecked so
            // state() can be called inside waitFor lambdas.
            return new JSONObject(bridge("live_getContainerState").substring(10));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean imJoined(String roomId) {
        // Scans every state event so far, not just the latest, for one whose joinedRoomId matches.
        return DartSide.waitFor(() -> PageSide.events("im_state").stream()
                .anyMatch(state -> roomId.equals(state.optString("joinedRoomId"))), 10_000);
    }

    @Test
    public void room() throws Exception {
        openEmbedded(5);
        // The page signs in first; the join reads the sign-in's RTC app id.
        assertTrue(bridge("auth_getSession").startsWith("0 success"));
        // A join with a token but no channel is refused with 400.
        assertEquals("400 channel/token required null", bridge("live_joinRoom", "roomId", "1001", "token", "t1"));
        assertEquals("0 success {\"roomId\":\"1001\"}", bridge("live_joinRoom", "roomId", "1001",
                "channel", "live_1001", "token", "t1", "hostUid", "50001"));
        assertEquals("1001", SdkRuntime.INSTANCE.getRtc().currentRoomId());
        assertTrue(imJoined("1001"));
        // Sends a room message as host 50001 under the server's IM app key; the page should
        // receive it as an im_room_message event.
        ImService.sendToRoom(server.imAppKey(), "50001", "1001", "gift", java.util.Collections.singletonMap("giftId", "g7"));
        assertTrue(DartSide.waitFor(() -> !PageSide.events("im_room_message").isEmpty(), 10_000));
        // The container's mode still reads FEED for a room joined through live_joinRoom.
        assertEquals("FEED", state().getString("mode"));
        // Leaving closes the page's IM room, and its channel unless playback is kept.
        assertEquals("0 exit_to_feed null", bridge("live_leaveRoom"));
        assertTrue(DartSide.waitFor(() -> {
            List<JSONObject> states = PageSide.events("im_state");
            // Waits until the latest IM state shows roomState "none".
            return "none".equals(states.get(states.size() - 1).optString("roomState"));
        }, 10_000));
        // The RTC room survives live_leaveRoom, whereas live_exitToFeed with keepPlayback false
        // clears it.
        assertEquals("1001", SdkRuntime.INSTANCE.getRtc().currentRoomId());
        bridge("live_joinRoom", "roomId", "1001", "channel", "live_1001", "token", "t1", "hostUid", "50001");
        assertEquals("0 exit_to_feed null", bridge("live_exitToFeed", "keepPlayback", false));
        assertEquals(null, SdkRuntime.INSTANCE.getRtc().currentRoomId());
    }

    @Test
    public void nativeFeed() throws Exception {
        openEmbedded(5);
        JSONArray pool = new JSONArray().put(json("roomId", "1001")).put(json("roomId", "1002")).put(json("roomId", "1003"));
        // A pool whose only entry has no roomId counts as empty and is refused with 400.
        assertEquals("400 rooms empty null", bridge("live_applyFeedPool", "startRoomId", "1002", "rooms", new JSONArray().put(json())));
        assertEquals("0 success {\"roomId\":\"1002\",\"feedContext\":\"recommend\"}",
                bridge("live_applyFeedPool", "startRoomId", "1002", "feedContext", "recommend", "rooms", pool));
        // Playback starts asynchronously, so "playing" is polled.
        assertTrue(DartSide.waitFor(() -> state().optBoolean("playing"), 10_000));
        assertEquals("ROOM 1002", state().getString("mode") + " " + state().getString("roomId"));
        // In the native feed the IM room id is "chatroom_" plus the room id, unlike the plain
        // "1001" used by live_joinRoom.
        assertTrue(imJoined("chatroom_1002"));
        // A delta of 1 moves from 1002 to the next pool entry, 1003.
        assertEquals("0 accepted {\"delta\":1}", bridge("live_switchRoom", "delta", 1));
        assertEquals("1003", state().getString("roomId"));
        assertEquals("400 delta required null", bridge("live_switchRoom"));

        // A room entry goes through only once prepared, and not after a cancel.
        assertEquals("-1 room_entry_cancelled null", bridge("live_seamlessEnter", "roomId", "1001", "entryId", "e1"));
        // Prepare, then paint, then enter: only this order lets the enter succeed.
        assertEquals("0 success null", bridge("live_prepareRoomEntry", "entryId", "e1"));
        assertEquals("0 success null", bridge("live_roomEntryPainted", "entryId", "e1"));
        assertTrue(bridge("live_seamlessEnter", "roomId", "1001", "entryId", "e1").startsWith("0 success {\"roomId\":\"1001\",\"mode\":\"ROOM\""));
        bridge("live_prepareRoomEntry", "entryId", "e2");
        bridge("live_cancelRoomEntry", "entryId", "e2");
        // Once cancelled, a prepared entry can no longer be painted.
        assertEquals("-1 room_entry_unavailable null", bridge("live_roomEntryPainted", "entryId", "e2"));

        assertEquals("0 ok null", bridge("live_feedAcceptTrace", "event", "accept"));
        assertEquals("0 success null", bridge("live_feed_refresh"));
        assertEquals("0 exit_to_feed null", bridge("live_exitToFeed"));
        assertEquals("0 success null", bridge("live_restoreRecommendFeed"));
        assertEquals("FEED", state().getString("mode"));
    }

    @Test
    public void mediaControls() throws Exception {
        openEmbedded(5);
        // A single-room pool is enough to start playback in room 1001.
        bridge("live_applyFeedPool", "startRoomId", "1001", "rooms", new JSONArray().put(json("roomId", "1001")));
        assertTrue(DartSide.waitFor(() -> state().optBoolean("playing"), 10_000));
        assertEquals("0 success {\"blocked\":true}", bridge("live_setAccessBlocked", "roomId", "1001", "blocked", true));
        // Blocking access raises the BLOCKED overlay and stops playback.
        assertEquals("BLOCKED false", state().getString("overlay") + " " + state().getBoolean("playing"));
        bridge("live_setAccessBlocked", "roomId", "1001", "blocked", false);
        assertTrue(DartSide.waitFor(() -> state().optBoolean("playing"), 10_000));
        // The test engine's connection for channel "live_1001" is where per-uid audio and video
        // state can be checked for host 50001.
        RtcEngine.Conn room = RtcEngine.current.connections.stream().filter(c -> c.channelId.equals("live_1001")).findFirst().get();
        assertEquals("0 success null", bridge("live_muteRemote", "mute", true));
        assertFalse(room.hears(50001));
        bridge("live_muteRemote", "mute", false);
        assertEquals("0 success null", bridge("live_setVideoMasked", "room_id", "1001", "masked", true));
        // Masking uses the snake-case key room_id, and it stops the host's video while leaving the
        // audio audible.
        assertTrue(!room.videoFlowing(50001) && room.hears(50001));
        assertEquals("0 success null", bridge("live_setTicketAudioMuted", "roomId", "1001", "muted", true));
        // Ticket muting silences the host even though the remote mute was lifted above.
        assertFalse(room.hears(50001));
        assertEquals("0 success {\"accessMode\":\"ticket\",\"entitled\":true}",
                bridge("live_setGlobalLiveAccess", "access_mode", "ticket", "active", true));
        assertEquals("0 success null", bridge("live_setEntitlementLoading", "roomId", "1001", "requestId", "q1", "loading", true));
        assertEquals("LOADING", state().getString("overlay"));
        // Preview stop does nothing while the native feed is in use.
        assertEquals("0 ignored_native_feed null", bridge("live_previewStop"));
    }

    @Test
    public void call() {
        openEmbedded(5);
        // Starting a call launches the call activity, and the next assertion pops that start.
        assertEquals("0 ok null", bridge("call_start", "peer_id", 50001, "kind", "voice"));
        assertEquals(OnevoneCallActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(bridge("call_cancelStart").startsWith("0 ok {"));
        // A second cancel still answers 0 but carries no data.
        assertEquals("0 ok null", bridge("call_cancelStart"));
    }

    @Test
    public void gifts() throws Exception {
        openEmbedded(5);
        // The blank entry is skipped, so the count is 2.
        assertEquals("0 success {\"count\":2}", bridge("gift_preload", "urls",
                new JSONArray().put(server.baseUrl() + "/res/a.mp4").put(" ").put(server.baseUrl() + "/res/b.mp4")));
        // A relative URL is refused with 400.
        assertEquals("400 invalid gift url null", bridge("gift_play", "url", "gift.mp4"));
        // a movie of 500 ms: moov { mvhd v0, timescale 1000, duration 500 }
        File movie = new File(activity.getCacheDir(), "gift.mp4");
        Files.write(movie.toPath(), ByteBuffer.allocate(36).putInt(36).putInt(0x6d6f6f76).putInt(28)
                .putInt(0x6d766864).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(500).array());
        // The movie is uploaded to the test server first, so gift_play gets a full URL it can
        // fetch.
        String url = new JSONObject(bridge("media_upload", "path", movie.getPath(), "purpose", "file")
                .substring(10)).getString("url");
        String play = PageSide.send(page, "gift_play", json("url", url, "count", 2));
        DartSide.waitFor(() -> {
            // Each poll moves the main looper 100 ms forward, so the play's timed steps run; up to
            // ten seconds in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return PageSide.response(play) != null;
        }, 10_000);
        assertEquals("success {\"count\":2}", PageSide.response(play).getString("message") + " "
                + PageSide.response(play).get("data"));
        assertEquals("0 success null", bridge("gift_stop"));
    }

    @Test
    public void media() throws Exception {
        openEmbedded(5);
        File image = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40 by 30 bitmap stored as PNG is the gallery file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JSONObject picked = pick("user_pickImage", image);
        assertEquals(0, picked.getInt("code"));
        String path = picked.getJSONObject("data").getString("path");
        // The preview is a JPEG data URL even though the source file is a PNG.
        assertTrue(picked.getJSONObject("data").getString("preview").startsWith("data:image/jpeg;base64,"));

        JSONObject uploaded = new JSONObject(bridge("media_upload", "path", path).substring(10));
        // With no purpose given the upload is filed as "chat", and its size equals the file
        // length.
        assertEquals("chat " + image.length(), uploaded.getString("purpose") + " " + uploaded.getLong("size"));
        assertTrue(uploaded.toString(), uploaded.getString("url").startsWith(server.baseUrl() + "/res/media/"));
        assertNotNull(uploaded.optString("preview", null));
        assertEquals("400 path required null", bridge("media_upload"));
        // The "poster" purpose is refused with 400.
        assertEquals("400 unsupported upload purpose null", bridge("media_upload", "path", path, "purpose", "poster"));

        JSONObject cancelled = pick("chat_pickMedia", null, "kind", "video");
        // A cancelled video pick answers -1 with message "cancelled".
        assertEquals("-1 cancelled", cancelled.getInt("code") + " " + cancelled.getString("message"));
    }

    @Test
    public void system() {
        openEmbedded(5);
        assertEquals("0 success null", bridge("live_openUrl", "url", "https://example.org/a"));
        assertEquals("https://example.org/a", nextStarted().getDataString());
        // An empty URL cannot be opened and answers -1.
        assertEquals("-1 open_url_failed null", bridge("live_openUrl", "url", ""));

        assertEquals("0 success null", bridge("system_copyText", "text", "hello"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Text that is only whitespace counts as missing.
        assertEquals("400 text required null", bridge("system_copyText", "text", " "));

        assertEquals("0 success null", bridge("customer_openH5", "url", "https://cs.example.org/chat"));
        Intent customer = nextStarted();
        assertEquals(CustomerServiceActivity.class.getName(), customer.getComponent().getClassName());
        assertEquals("https://cs.example.org/chat", customer.getStringExtra("url"));
        // A javascript: URL is refused with 400 and a user-facing message.
        assertEquals("400 客服链接暂时不可用，请稍后重试 null", bridge("customer_openH5", "url", "javascript:alert(1)"));

        // org.json escapes each "/" as "\/", which is why the expected data differs from the URL.
        assertEquals("0 success {\"url\":\"https:\\/\\/pay.example.org\\/o\\/1\"}", bridge("pay_openH5", "pay_url", "https://pay.example.org/o/1"));
        assertEquals("https://pay.example.org/o/1", nextStarted().getDataString());
        assertEquals("400 url required null", bridge("pay_openH5"));
    }

    @Test
    public void pageHooks() {
        openEmbedded(5);
        assertEquals("400 invalid host tab direction null", bridge("live_requestHostTabSwitch", "direction", "up"));
        assertEquals("0 success {\"locked\":true}", bridge("live_setHorizontalGestureLock", "locked", true));

        assertEquals("0 success {\"open\":true}", bridge("live_setPanelOpen", "open", true));
        // With the panel open, handleBack from Dart is consumed (true) and a host_back event goes
        // to the page.
        assertEquals("success true", call("handleBack", "token", 5));
        assertEquals(1, PageSide.events("host_back").size());
        bridge("live_setPanelOpen", "open", false);
        assertEquals("success false", call("handleBack", "token", 5));

        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        bridge("live_setScreenCapturePage", "page", "room", "roomVisible", true);
        // Masking with FLAG_SECURE isolates that one bit: set while a room page is visible, clear
        // on the home page.
        assertEquals(secure, activity.getWindow().getAttributes().flags & secure);
        bridge("live_setScreenCapturePage", "page", "home", "roomVisible", false);
        assertEquals(0, activity.getWindow().getAttributes().flags & secure);

        assertEquals("0 success {\"visible\":false}", bridge("live_setFeedVisible", "visible", false));
        // Hiding the feed makes the RTC container INVISIBLE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.live_rtc_container).getVisibility());

        assertEquals("400 viewerId required null", bridge("live_firstRechargePromptDismissal"));
        assertEquals("0 ok {\"dismissed\":true}", bridge("live_firstRechargePromptDismissal", "viewerId", "v1", "dismiss", true));
        // A later query without "dismiss" still reports the dismissal for viewer v1.
        assertEquals("0 ok {\"dismissed\":true}", bridge("live_firstRechargePromptDismissal", "viewerId", "v1"));
    }

    @Test
    public void metrics() {
        openEmbedded(5);
        // The container sends metrics on its own once opened; that count becomes the baseline.
        DartSide.waitFor(() -> server.metricsReceived() > 0, 10_000);
        int sent = server.metricsReceived();
        assertEquals("0 success null", bridge("metrics_track", "name", "page_view", "props", json("page", "home")));
        assertEquals("0 success null", bridge("metrics_flush"));
        // A track followed by a flush adds exactly one received report.
        assertTrue(DartSide.waitFor(() -> server.metricsReceived() == sent + 1, 10_000));
    }
}
