/*
 * Keeps the SDK page's web packages in the app's files: preload reads the package list from the
 * live API and fetches, from the resource base, each package file not already kept, checking its
 * SHA-256 before it replaces anything (files/live_packages/NAME/VERSION/FILE).
 */
package app.packages;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PackageRouter {
    private static final String TAG = "PackageRouter";
    /**
     * An entry's name, version and file name must each match this whole pattern, which admits no
     * slash, so each becomes a single path segment under root.
     */
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9._-]+");

    private final File root;
    private final Function1<String, String> resolveApiUrl;
    /**
     * Read again at each fetch; its value is joined to the entry's path by plain string
     * concatenation.
     */
    private final Function0<String> resourceBaseUrl;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public PackageRouter(Context context, Function1<String, String> resolveApiUrl, Function0<String> resourceBaseUrl) {
        this.root = new File(context.getFilesDir(), "live_packages");
        this.resolveApiUrl = resolveApiUrl;
        this.resourceBaseUrl = resourceBaseUrl;
    }

    /** Returns how many package files were fetched; failures are logged and skipped. Blocks. */
    public int preload() {
        JSONArray packages;
        try {
            // The list must sit at data.packages in the response; an HTTP failure, unparsable JSON
            // or a missing key ends the preload at once with 0.
            packages = get(resolveApiUrl.invoke("/api/packages")).getJSONObject("data").getJSONArray("packages");
        } catch (IOException | JSONException | IllegalStateException e) {
            Log.w(TAG, "package list unavailable: " + e.getMessage());
            return 0;
        }
        int fetched = 0;
        for (int i = 0; i < packages.length(); i++) {
            JSONObject entry = packages.optJSONObject(i);
            if (entry == null) continue;
            try {
                // Only real downloads count, since fetch returns false for a file already kept
                // with the listed hash; an IOException from one entry is logged and the loop goes
                // on.
                if (fetch(entry)) fetched++;
            } catch (IOException e) {
                Log.w(TAG, "package " + entry.optString("name") + " not fetched: " + e.getMessage());
            }
        }
        return fetched;
    }

    /** The page's package, the first the live API lists (name, version, path); null when unreadable. Blocks. */
    public JSONObject pagePackage() {
        try {
            // optJSONObject gives null for an empty list or a first element that is not an object,
            // so callers get null then as well.
            return get(resolveApiUrl.invoke("/api/packages")).getJSONObject("data").getJSONArray("packages").optJSONObject(0);
        } catch (IOException | JSONException | IllegalStateException e) {
            Log.w(TAG, "package list unavailable: " + e.getMessage());
            return null;
        }
    }

    public void clearConnections() {
        // Closes the client's idle pooled connections, so the next request opens a fresh one.
        client.connectionPool().evictAll();
    }

    private boolean fetch(JSONObject entry) throws IOException {
        String name = entry.optString("name");
        String version = entry.optString("version");
        String path = entry.optString("path");
        String sha256 = entry.optString("sha256");
        // The file name is the part after the last slash: "/web/app/1.2/main.js" gives "main.js",
        // and a path with no slash is used whole because lastIndexOf returns -1.
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        if (!SAFE_NAME.matcher(name).matches() || !SAFE_NAME.matcher(version).matches()
                || !SAFE_NAME.matcher(fileName).matches()) {
            throw new IOException("unsafe package entry");
        }
        File target = new File(new File(new File(root, name), version), fileName);
        // A kept file whose digest matches is left alone and not counted; the comparison ignores
        // case, so upper-case hex in the list still matches the lower-case hex of sha256.
        if (target.isFile() && sha256.equalsIgnoreCase(sha256(Files.readAllBytes(target.toPath())))) {
            return false;
        }
        byte[] content;
        try (Response response = client.newCall(new Request.Builder().url(resourceBaseUrl.invoke() + path).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            content = response.body().bytes();
        }
        // Checked before anything is written, so a download that fails the check leaves any kept
        // file as it was.
        if (!sha256.equalsIgnoreCase(sha256(content))) {
            throw new IOException("checksum mismatch");
        }
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        // Content goes to a .part sibling first and only a rename reaches target, so target holds
        // either the old file or the whole new one.
        File temp = new File(dir, fileName + ".part");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(content);
        }
        if (!temp.renameTo(target)) throw new IOException("cannot replace " + target);
        return true;
    }

    private JSONObject get(String url) throws IOException, JSONException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            // The whole body is read as a string; a body that is not a JSON object throws
            // JSONException.
            return new JSONObject(response.body().string());
        }
    }

    private static String sha256(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
                // Two lower-case hex digits per byte, read as unsigned: 10 gives "0a" and -1 gives
                // "ff", so a digest becomes 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this wraps a checked exception the call
            // is not expected to throw.
            throw new IllegalStateException(e);
        }
    }
}
