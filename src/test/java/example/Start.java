package example;

import com.example.qysqclient.MainActivity;

import device.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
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
}
