/*
 * Starts MainActivity with the Android keystore provider installed and wraps the engine's
 * DartExecutor in DartSide, so that each test calls the app's channels as Dart would. The tests
 * cover the rescue channel's APK inspection and the native channel's signer fingerprint, package
 * name, channel reading and credential encryption. They also cover changing the app icon and
 * CodeVersion's lookup by dimensions. APK cases use the bundled sample or copies of it with one
 * extra signing-block pair added.
 */
package com.example.qysqclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import channel.FileChannelReader;

import codes.version.CodeVersion;

import com.google.zxing.FormatException;
import com.meituan.android.walle.ChannelReader;

import device.AndroidKeyStoreProvider;

import example.ChannelApks;
import example.DartSide;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String RESCUE = "qysqclient/rescue_update";
    private static final String NATIVE = "qysqclient/native";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private DartSide dart;
    private final String sample = ChannelApks.SAMPLE.getAbsolutePath();

    @Before
    public void start() {
        // Installed before the activity is built, as the crypto calls below require a keystore.
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine().getDartExecutor());
    }

    /**
     * The single-entry map the APK methods read their path from.
     */
    private static Map<String, Object> apk(String path) {
        return Collections.singletonMap("apkPath", path);
    }

    @Test
    public void startRegistersTheRescueChannel() {
        // Empty arguments give an error; an unknown method gives notImplemented.
        assertEquals("error", dart.call(RESCUE, "inspectApk", Collections.emptyMap()).kind);
        assertEquals("notImplemented", dart.call(RESCUE, "other", null).kind);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void inspectApkReportsPackageVersionAndSigners() throws Exception {
        PackageManager pm = activity.getPackageManager();
        // Reads the sample's signers as parsed from the archive itself.
        PackageInfo archive = pm.getPackageArchiveInfo(sample, PackageManager.GET_SIGNING_CERTIFICATES);
        // The device part: this app installed with the same key as the sample.
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = archive.signingInfo;

        DartSide.Reply reply = dart.call(RESCUE, "inspectApk", apk(sample));
        Map<String, Object> info = (Map<String, Object>) reply.value;
        assertEquals("com.example.sample", info.get("packageName"));
        assertEquals(7L, info.get("versionCode"));
        List<String> signers = (List<String>) info.get("archiveSignerSha256");
        assertEquals(1, signers.size());
        // One lowercase hex SHA-256 digest: 32 bytes, 64 characters.
        assertTrue(signers.get(0).matches("[0-9a-f]{64}"));
        // The installed signers match the archive's, because the app's signing info was copied
        // from the sample above.
        assertEquals(signers, info.get("installedSignerSha256"));
        assertEquals(signers.get(0), dart.call(NATIVE, "getSignatureFingerprint", apk(sample)).value);

        // A blank path fails with a RESCUE_APK_PATH_MISSING message, which the reply carries as
        // its value.
        assertTrue(dart.call(RESCUE, "inspectApk", apk("  ")).value.toString().startsWith("RESCUE_APK_PATH_MISSING"));
        // An empty file with an .apk name fails when its metadata is read.
        File notApk = folder.newFile("not.apk");
        assertTrue(dart.call(RESCUE, "inspectApk", apk(notApk.getPath())).value.toString().startsWith("RESCUE_APK_METADATA_FAILED"));
    }

    @Test
    public void changeAppIconEnablesOnlyTheChosenAlias() {
        PackageManager pm = activity.getPackageManager();
        ComponentName main = new ComponentName(activity, "com.example.qysqclient.MainActivity");
        ComponentName icon3 = new ComponentName(activity, "com.example.qysqclient.AppIcon3");
        ComponentName holiday7 = new ComponentName(activity, "com.example.qysqclient.App_icon_holiday7");

        // Choosing .AppIcon3 enables that alias without killing the app and disables the other
        // aliases, MainActivity included.
        assertEquals(true, dart.call("com.yinse/change_icon", "changeAppIcon", Collections.singletonMap("appId", ".AppIcon3")).value);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(icon3));
        assertEquals(PackageManager.DONT_KILL_APP, shadowOf(pm).getComponentEnabledSettingFlags(icon3));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(main));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(holiday7));

        // Choosing .MainActivity again reverses it.
        dart.call("com.yinse/change_icon", "changeAppIcon", Collections.singletonMap("appId", ".MainActivity"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(main));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(icon3));
    }

    @Test
    public void nativePluginReadsChannelsInBothFormsAndRejectsReservedCodes() throws Exception {
        // The file-form value " ab_1 => store " is read back as "ab_1", so only the trimmed part
        // before "=>" is kept.
        File fileForm = ChannelApks.withPair(ChannelApks.SAMPLE, folder.newFile("file.apk"), FileChannelReader.CHANNEL_BLOCK_ID, " ab_1 => store ");
        File walleForm = ChannelApks.withPair(ChannelApks.SAMPLE, folder.newFile("walle.apk"), ChannelReader.CHANNEL_BLOCK_ID, "{\"channel\":\"huawei\"}");
        // "gf" is a reserved code, so that APK reads as no channel.
        File rejected = ChannelApks.withPair(ChannelApks.SAMPLE, folder.newFile("gf.apk"), FileChannelReader.CHANNEL_BLOCK_ID, "gf");
        // Adds a Walle pair on top of the rejected one; the reader then falls back to "oppo".
        File fallsBack = ChannelApks.withPair(rejected, folder.newFile("gf-walle.apk"), ChannelReader.CHANNEL_BLOCK_ID, "{\"channel\":\"oppo\"}");

        assertEquals("ab_1", dart.call(NATIVE, "readChannel", apk(fileForm.getPath())).value);
        assertEquals("huawei", dart.call(NATIVE, "readChannel", apk(walleForm.getPath())).value);
        assertNull(dart.call(NATIVE, "readChannel", apk(rejected.getPath())).value);
        assertEquals("oppo", dart.call(NATIVE, "readChannel", apk(fallsBack.getPath())).value);
        // The sample carries no pair, so it reads as null.
        assertNull(dart.call(NATIVE, "readChannel", apk(sample)).value);
        // The added pair leaves the signature valid.
        assertEquals("com.example.sample", dart.call(NATIVE, "getPackageName", apk(walleForm.getPath())).value);
    }

    @Test
    public void credentialCryptoRoundTripsAndRejectsMalformedText() {
        assertEquals(true, dart.call(NATIVE, "isCredentialCryptoAvailable", null).value);
        // Includes non-ASCII text so that the round trip covers multi-byte UTF-8.
        for (String plain : new String[] {"token-1", "密码 two"}) {
            String sealed = (String) dart.call(NATIVE, "encrypt", Collections.singletonMap("value", plain)).value;
            assertNotEquals(plain, sealed);
            assertEquals(plain, dart.call(NATIVE, "decrypt", Collections.singletonMap("value", sealed)).value);
        }
        // Text with no dot, or with two parts that do not decrypt, gives null instead of an error.
        assertNull(dart.call(NATIVE, "decrypt", Collections.singletonMap("value", "no-dot")).value);
        assertNull(dart.call(NATIVE, "decrypt", Collections.singletonMap("value", "AAAA.AAAA")).value);
    }

    @Test
    public void codeVersionByDimensions() throws Exception {
        // A dimension pair that is not supported, including the swapped order, throws
        // FormatException.
        assertEquals(25, CodeVersion.forDimensions(8, 18).getVersionNumber());
        assertThrows(FormatException.class, () -> CodeVersion.forDimensions(11, 11));
        assertThrows(FormatException.class, () -> CodeVersion.forDimensions(18, 8));
    }
}
