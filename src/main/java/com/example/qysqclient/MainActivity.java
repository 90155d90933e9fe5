/*
 * Registers two plugins and a method channel when the Flutter engine is configured. The channel
 * answers only "inspectApk". For that call it reads the package archive at the given path through
 * PackageManager and replies with a map: the archive's package name and version code, plus SHA-256
 * hex digests of the signer certificates of both the archive and this installed app, so the caller
 * can compare them. Failures go back to the caller as error codes instead of exceptions.
 */
package com.example.qysqclient;

import H6.y_2;

import T5.g_2;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import e6.MethodCall;
import e6.MethodChannel;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.ChangeIconPlugin;
import io.flutter.plugins.NativePlugin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import l6.TuplesKt;

import m6.F_2;
import m6.m_2;
import m6.p_2;
import m6.x_2;

public final class MainActivity extends g_2 {
    public static final Companion Companion = new Companion();

    private static final String RESCUE_CHANNEL = "qysqclient/rescue_update";

    @Override
    public void q(FlutterEngine flutterEngine) {
        super.q(flutterEngine);
        flutterEngine.v().c(new ChangeIconPlugin());
        NativePlugin.registerWith(this, flutterEngine);
        // The handler passes this activity into the static dispatcher so readApkMetadata can reach
        // the activity's PackageManager.
        new MethodChannel(flutterEngine.l().j(), RESCUE_CHANNEL).setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
    }

    public static final void handleMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        // Any other method name gets notImplemented, so new calls must be added before this guard.
        if (!"inspectApk".equals(call.a)) {
            result.notImplemented();
            return;
        }
        String str = (String) call.a("apkPath");
        // A null path, or one that y_2.Z rejects, is reported without touching PackageManager.
        if (str == null || y_2.Z(str)) {
            result.error("RESCUE_APK_PATH_MISSING", "APK path is missing", null);
            return;
        }
        try {
            result.success(activity.readApkMetadata(str));
        } catch (Exception e) {
            result.error("RESCUE_APK_METADATA_FAILED", e.getMessage(), null);
        }
    }

    public final Map readApkMetadata(String str) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        int i = Build.VERSION.SDK_INT;
        // GET_SIGNING_CERTIFICATES on API 28+, GET_SIGNATURES before
        int flags = i >= 28 ? 134217728 : 64;
        PackageInfo packageArchiveInfo = getPackageManager().getPackageArchiveInfo(str, flags);
        if (packageArchiveInfo == null) {
            throw new IllegalArgumentException("Unable to parse APK");
        }
        // Uses the same flags as the archive lookup, so both signer lists come from the same kind
        // of signing data.
        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), flags);
        // versionCode is a Long on API 28 and above but an Integer below it, so the receiver must
        // accept either type.
        return F_2.g(TuplesKt.a("packageName", packageArchiveInfo.packageName), TuplesKt.a("versionCode", i >= 28 ? Long.valueOf(packageArchiveInfo.getLongVersionCode()) : Integer.valueOf(packageArchiveInfo.versionCode)), TuplesKt.a("archiveSignerSha256", getSignerHashes(packageArchiveInfo)), TuplesKt.a("installedSignerSha256", getSignerHashes(packageInfo)));
    }

    // Hex-encoded SHA-256 digests of the package's signer certificates
    public final List getSignerHashes(PackageInfo packageInfo) throws NoSuchAlgorithmException {
        Signature[] apkContentsSigners;
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo == null) {
                return p_2.k();
            }
            // With a single signer this takes the certificate history, so a package whose key was
            // rotated can yield more than one hash.
            apkContentsSigners = signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory();
        } else {
            apkContentsSigners = packageInfo.signatures;
        }
        if (apkContentsSigners == null) {
            // Missing signers give an empty list rather than a NullPointerException in the loop.
            apkContentsSigners = new Signature[0];
        }
        ArrayList arrayList = new ArrayList(apkContentsSigners.length);
        for (Signature signature : apkContentsSigners) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            arrayList.add(m_2.I(digest, "", null, null, 0, null, b -> byteToHex((Byte) b), 30, null));
        }
        return x_2.i0(arrayList);
    }

    /**
     * Produces two lowercase hex digits for any byte: for example -1 gives "ff" and 10 gives "0a".
     */
    public static final CharSequence byteToHex(byte value) {
        String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
        return format;
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
