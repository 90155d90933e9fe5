/*
 * Reads the package name and the signing-certificate fingerprints of an APK file that is not
 * installed. Both public methods parse the archive through getArchiveInfo and turn every Throwable
 * into a logged null. The fingerprint path hashes each certificate with sha256Hex.
 */
package io.flutter.plugins;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;

public class ApkUtils {
    private static final String TAG = "ApkUtils";

    private static PackageInfo getArchiveInfo(Activity activity, String path) {
        if (activity == null || path == null || path.isEmpty()) {
            return null;
        }
        // From API 28 the signing data arrives in signingInfo through GET_SIGNING_CERTIFICATES,
        // while older releases fill the signatures array instead, so the flag set must match the
        // branch that later reads it.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_META_DATA
                : PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA;
        return activity.getPackageManager().getPackageArchiveInfo(path, flags);
    }

    /** 返回 APK 清单中声明的包名；解析失败时返回 null */
    public static String getPackageName(Activity activity, String path) {
        try {
            PackageInfo info = getArchiveInfo(activity, path);
            if (info == null || info.packageName == null) {
                return null;
            }
            return info.packageName;
        } catch (Throwable e) {
            Log.e(TAG, "getPackageName failed: " + path, e);
            return null;
        }
    }

    /**
     * 返回 APK 签名证书 SHA-256 十六进制指纹；多证书时用英文逗号连接。
     * 失败或无法获取证书时返回 null。
     */
    public static String getSignatureFingerprint(Activity activity, String path) {
        try {
            PackageInfo info = getArchiveInfo(activity, path);
            if (info == null) {
                return null;
            }
            Signature[] sigs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
                SigningInfo si = info.signingInfo;
                sigs = si.getApkContentsSigners();
                // When the current content signers are missing, the signing certificate history is
                // used as the source instead.
                if (sigs == null || sigs.length == 0) {
                    sigs = si.getSigningCertificateHistory();
                }
            } else {
                sigs = info.signatures;
            }
            if (sigs == null || sigs.length == 0) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (Signature s : sigs) {
                String part = sha256Hex(s.toByteArray());
                // One failed hash discards the whole result rather than returning a partial list.
                if (part == null) {
                    return null;
                }
                // Each digest is 64 hex characters, so two certificates give 64 + 1 + 64 = 129
                // characters.
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(part);
            }
            return sb.toString();
        } catch (Throwable e) {
            Log.e(TAG, "getSignatureFingerprint failed: " + path, e);
            return null;
        }
    }

    private static String sha256Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns a negative byte into 0 to 255, so byte -1 prints as
                // "ff"; a value under 16 such as 0x0A prints as "a" and gets a leading zero to
                // become "0a".
                String byteHex = Integer.toHexString(b & 0xFF);
                if (byteHex.length() == 1) {
                    hex.append('0');
                }
                hex.append(byteHex);
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e(TAG, "sha256 failed", e);
            return null;
        }
    }
}
