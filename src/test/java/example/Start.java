package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import channel.FileChannelReader;

import com.example.qysqclient.MainActivity;
import com.example.qysqclient.R;
import com.meituan.android.walle.ChannelReader;

import device.AndroidKeyStoreProvider;
import device.CameraSensor;

import im.ImService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import liveapi.LiveApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: runs MainActivity under Robolectric with the device's parts and the stand-in servers
 * (the live API on loopback, found through live.apiBase), plays the Dart side (which answers
 * getLoginAssertion with an assertion the live API's host backend signs for the last successful
 * initialize), and reads lines from standard input:
 *   CHANNEL METHOD JSON   a call from Dart on that channel; prints "reply ..." with the answer.
 *   bridge ACTION JSON    a call of the SDK page through the current container's JS interface
 *                         ("page call ID ACTION"; its answer comes as "page response").
 *   host pick PATH|cancel the gallery's answer to the pick an activity waits for.
 *   host leave            the user leaves the top activity (back).
 *   host accept|reject    the called host accepts or rejects the ringing one-to-one call.
 *   host camera PATH      the camera sees the image file.
 *   host grant|deny       the user answers the app's last permission request.
 *   host im ROOM USER EVENT JSON   an IM message to a chat room from another user.
 * Every call native code makes to Dart is printed as "event CHANNEL METHOD JSON", every message to
 * the page as "page response JSON" or "page event JSON", activities the app starts as "started",
 * and each login code the live API sends to a phone as "sms PHONE CODE".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageSide.class)
public class Start {
    private static final String EOF = new String("EOF");
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private PrintStream out;
    private LiveApiServer server;

    public static void main(String[] args) {
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.err));
        System.exit(core.run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
        AndroidKeyStoreProvider.install();
        server = LiveApiServer.start();
        System.setProperty("live.apiBase", server.baseUrl());
        System.setProperty("live.resourceBase", server.baseUrl() + "/res");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        activities.push(main);
        deviceFiles(main.get(), out);
        DartSide dart = new DartSide(main.get().getFlutterEngine().getDartExecutor());
        dart.printTo(out::println);
        PageSide.printTo(out::println);
        server.printCodesTo(out::println);
        Map<String, Object> signIn = new HashMap<>();
        dart.answer("getLoginAssertion", (java.util.function.Function<Object, Object>) request -> {
            Map<String, Object> assertion = new HashMap<>();
            assertion.put("appId", signIn.get("appId"));
            assertion.put("assertion", server.signAssertion(String.valueOf(signIn.get("appId")),
                    String.valueOf(signIn.get("hostUid")), 600));
            assertion.put("expiresIn", 600);
            return assertion;
        });
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        out.println("live api " + server.baseUrl());
        out.println("ready");
        while (true) {
            // The main looper and its clock go on while no line comes, so answers and events arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            followActivities();
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == EOF) {
                break;
            }
            String[] parts = line == null ? new String[0] : line.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            try {
                if (parts[0].equals("bridge")) {
                    // A page calls once it is loaded; the next line waits a while for the answer.
                    WebView page = currentPage();
                    DartSide.waitFor(() -> page.getUrl() != null, 10_000);
                    String id = PageSide.send(page, parts[1], new JSONObject(parts.length > 2 ? parts[2] : "{}"));
                    out.println("page call " + id + " " + parts[1]);
                    settle(() -> PageSide.response(id) != null);
                } else if (parts[0].equals("host")) {
                    host(parts[1], parts.length > 2 ? parts[2] : "");
                } else {
                    Object args = DartSide.parse(parts.length > 2 ? parts[2] : "");
                    // Some answers come late (an open, when its screen is gone): printed when they come.
                    boolean[] answered = new boolean[1];
                    dart.send(parts[0], parts[1], args, reply -> {
                        answered[0] = true;
                        if (parts[1].equals("initialize") && args instanceof Map && reply.kind.equals("success")) {
                            signIn.putAll((Map<String, Object>) args);
                        }
                        out.println("reply " + parts[0] + " " + parts[1] + " " + reply);
                    });
                    settle(() -> answered[0]);
                }
            } catch (Exception e) {
                out.println("failed " + line + ": " + e);
            }
        }
        server.stop();
    }

    /** Turns the main looper (and its clock) until done, for up to 5 s. */
    private void settle(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                followActivities();
                Thread.sleep(10);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void host(String act, String rest) throws Exception {
        String[] args = rest.split("\\s+", 4);
        switch (act) {
            case "pick":
                for (ActivityController<? extends Activity> controller : activities) {
                    ShadowActivity shadow = shadowOf(controller.get());
                    ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
                    if (request != null) {
                        boolean cancel = args[0].equals("cancel");
                        shadow.receiveResult(request.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                                cancel ? null : new Intent().setData(Uri.fromFile(new File(args[0]))));
                        return;
                    }
                }
                out.println("failed host pick: no pick waits");
                return;
            case "leave":
                activities.peek().get().onBackPressed();
                return;
            case "accept":
            case "reject":
                out.println("call answered " + LiveApiServer.answerCall(null, act.equals("accept")));
                return;
            case "camera":
                out.println("camera frames " + CameraSensor.showImage(args[0]));
                return;
            case "grant":
            case "deny":
                Activity app = activities.peekLast().get();
                ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
                if (asked == null) {
                    out.println("failed host " + act + ": no permission asked");
                    return;
                }
                int[] results = new int[asked.requestedPermissions.length];
                if (act.equals("grant")) {
                    shadowOf(app.getApplication()).grantPermissions(asked.requestedPermissions);
                } else {
                    java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                // As on a device: the permission screen's result, which also ends the pending request.
                shadowOf(app).receiveResult(app.getPackageManager().buildRequestPermissionsIntent(asked.requestedPermissions),
                        Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                                asked.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                return;
            case "im":
                JSONObject json = new JSONObject(args.length > 3 ? args[3] : "{}");
                Map<String, String> exts = new HashMap<>();
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    exts.put(key, json.getString(key));
                }
                out.println("im reached " + ImService.sendToRoom(server.imAppKey(), args[1], args[0], args[2], exts));
                return;
            default:
                out.println("failed host " + act + ": unknown act");
        }
    }

    /**
     * The device's part for the APK calls: this app installed with the test key, and copies of the
     * test APK carrying a channel in FileChannelReader's form, in Walle's form, and a rejected code.
     */
    private static void deviceFiles(MainActivity activity, PrintStream out) throws Exception {
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = pm.getPackageArchiveInfo(
                ChannelApks.SAMPLE.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
        File dir = ChannelApks.SAMPLE.getAbsoluteFile().getParentFile();
        ChannelApks.withPair(ChannelApks.SAMPLE, new File(dir, "channel-file.apk"), FileChannelReader.CHANNEL_BLOCK_ID, "ab_1 => store");
        ChannelApks.withPair(ChannelApks.SAMPLE, new File(dir, "channel-walle.apk"), ChannelReader.CHANNEL_BLOCK_ID, "{\"channel\":\"huawei\"}");
        ChannelApks.withPair(ChannelApks.SAMPLE, new File(dir, "channel-gf.apk"), FileChannelReader.CHANNEL_BLOCK_ID, "gf");
        out.println("apks " + dir + "/{sample,channel-file,channel-walle,channel-gf}.apk");
    }
    /** Starts the app's activities the app started, and ends those that finished. */
    private void followActivities() throws ClassNotFoundException {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() == null) {
                out.println("started " + started.getAction() + " " + started.getDataString());
                continue;
            }
            out.println("started " + started.getComponent().getClassName());
            activities.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup());
        }
        while (activities.size() > 1 && activities.peek().get().isFinishing()) {
            ActivityController<? extends Activity> finished = activities.pop();
            finished.pause().stop().destroy();
            out.println("finished " + finished.get().getClass().getName());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private WebView currentPage() {
        for (ActivityController<? extends Activity> controller : activities) {
            WebView page = controller.get().findViewById(R.id.live_webview);
            if (page != null) {
                return page;
            }
        }
        throw new IllegalStateException("no container is open");
    }
}
