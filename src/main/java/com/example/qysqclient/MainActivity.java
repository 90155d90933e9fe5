/*
 * Registers two plugins and a method channel when the Flutter engine is configured. The channel
 * answers only "inspectApk". For that call it reads the package archive at the given path through
 * PackageManager and replies with a map: the archive's package name and version code, plus SHA-256
 * hex digests of the signer certificates of both the archive and this installed app, so the caller
 * can compare them. Failures go back to the caller as error codes instead of exceptions.
 */
package com.example.qysqclient;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.ChangeIconPlugin;
import io.flutter.plugins.NativePlugin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class MainActivity extends FlutterFragmentActivity {
    private static final String RESCUE_CHANNEL = "qysqclient/rescue_update";

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new ChangeIconPlugin());
        NativePlugin.registerWith(this, flutterEngine);
        // The handler passes this activity into the static dispatcher so readApkMetadata can reach
        // the activity's PackageManager.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), RESCUE_CHANNEL).setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
    }

    public static final void handleMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        // Any other method name gets notImplemented, so new calls must be added before this guard.
        if (!"inspectApk".equals(call.method)) {
            result.notImplemented();
            return;
        }
        String apkPath = call.argument("apkPath");
        // A null path, or a blank one, is reported without touching PackageManager.
        if (apkPath == null || StringsKt.isBlank(apkPath)) {
            result.error("RESCUE_APK_PATH_MISSING", "APK path is missing", null);
            return;
        }
        try {
            result.success(activity.readApkMetadata(apkPath));
        } catch (Exception e) {
            result.error("RESCUE_APK_METADATA_FAILED", e.getMessage(), null);
        }
    }

    public final Map readApkMetadata(String apkPath) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        int sdkInt = Build.VERSION.SDK_INT;
        // GET_SIGNING_CERTIFICATES on API 28+, GET_SIGNATURES before
        int flags = sdkInt >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo packageArchiveInfo = getPackageManager().getPackageArchiveInfo(apkPath, flags);
        if (packageArchiveInfo == null) {
            throw new IllegalArgumentException("Unable to parse APK");
        }
        // Uses the same flags as the archive lookup, so both signer lists come from the same kind
        // of signing data.
        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), flags);
        // versionCode is a Long on API 28 and above but an Integer below it, so the receiver must
        // accept either type.
        return MapsKt.mapOf(TuplesKt.to("packageName", packageArchiveInfo.packageName), TuplesKt.to("versionCode", sdkInt >= Build.VERSION_CODES.P ? Long.valueOf(packageArchiveInfo.getLongVersionCode()) : Integer.valueOf(packageArchiveInfo.versionCode)), TuplesKt.to("archiveSignerSha256", getSignerHashes(packageArchiveInfo)), TuplesKt.to("installedSignerSha256", getSignerHashes(packageInfo)));
    }

    // Hex-encoded SHA-256 digests of the package's signer certificates
    public final List getSignerHashes(PackageInfo packageInfo) throws NoSuchAlgorithmException {
        Signature[] signers;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo == null) {
                return CollectionsKt.emptyList();
            }
            // With a single signer this takes the certificate history, so a package whose key was
            // rotated can yield more than one hash.
            signers = signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory();
        } else {
            signers = packageInfo.signatures;
        }
        if (signers == null) {
            // Missing signers give an empty list rather than a NullPointerException in the loop.
            signers = new Signature[0];
        }
        ArrayList hashes = new ArrayList(signers.length);
        for (Signature signature : signers) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            hashes.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", b -> byteToHex(b)));
        }
        return CollectionsKt.toList(hashes);
    }

    /**
     * Produces two lowercase hex digits for any byte: for example -1 gives "ff" and 10 gives "0a".
     */
    public static final CharSequence byteToHex(byte value) {
        return String.format("%02x", value);
    }
}
