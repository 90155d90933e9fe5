package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import channel.FileChannelReader;

import com.example.qysqclient.MainActivity;
import com.meituan.android.walle.ChannelReader;

import device.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * The start: runs MainActivity under Robolectric with the device's parts and the stand-in servers,
 * plays the Dart side, and reads lines from standard input:
 *   CHANNEL METHOD JSON   a call from Dart on that channel; prints "reply ..." with the answer.
 * Every call that native code makes to Dart is printed as "event CHANNEL METHOD JSON".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.err));
        System.exit(core.run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
        AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        deviceFiles(activity, out);
        DartSide dart = new DartSide(activity.getFlutterEngine().getDartExecutor());
        dart.printTo(out::println);
        out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            try {
                out.println("reply " + parts[0] + " " + parts[1] + " "
                        + dart.call(parts[0], parts[1], DartSide.parse(parts.length > 2 ? parts[2] : "")));
            } catch (RuntimeException e) {
                out.println("failed " + line + ": " + e);
            }
        }
    }

    /**
     * The device's part for the APK jobs: this app installed with the test key, and copies of the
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
}
