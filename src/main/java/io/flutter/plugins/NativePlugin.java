/*
 * Hands the APK helpers and the credential cipher to Dart on the "qysqclient/native" channel:
 * getPackageName and getSignatureFingerprint (ApkUtils), readChannel (ApkChannelReader), each with
 * an "apkPath" argument, and isCredentialCryptoAvailable, encrypt and decrypt (CredentialCrypto),
 * the last two with a "value" argument. Each replies with the helper's result, null included.
 */
package io.flutter.plugins;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

public final class NativePlugin {
    private static final String CHANNEL = "qysqclient/native";

    private NativePlugin() {
    }

    public static void registerWith(Activity activity, FlutterEngine flutterEngine) {
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            String apkPath = call.argument("apkPath");
            String value = call.argument("value");
            switch (call.method) {
                case "getPackageName":
                    result.success(ApkUtils.getPackageName(activity, apkPath));
                    break;
                case "getSignatureFingerprint":
                    result.success(ApkUtils.getSignatureFingerprint(activity, apkPath));
                    break;
                case "readChannel":
                    result.success(apkPath == null ? null : ApkChannelReader.read(new File(apkPath)));
                    break;
                case "isCredentialCryptoAvailable":
                    result.success(CredentialCrypto.isAvailable());
                    break;
                case "encrypt":
                    result.success(CredentialCrypto.encrypt(value));
                    break;
                case "decrypt":
                    result.success(CredentialCrypto.decrypt(value));
                    break;
                default:
                    result.notImplemented();
            }
        });
    }
}
