/*
 * The device services the SDK page uses: opening a URL or a pay page in another app, the
 * clipboard, and picking an image or a media file. Activities start from the context the provider
 * gives each time (the attached host Activity, else the application context). A pick goes through
 * the host Activity's result registry and hands the callback a copy of the picked file in the
 * app's cache, so the page can upload it by path.
 */
package app.platform;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function0;

public final class SystemBridge {
    /** Told how a pick ended: a file path, a cancel, or an error. */
    public interface PickCallback {
        void onPicked(String path);

        void onCancelled();

        void onError(String message);
    }

    /** Picks one file of a MIME type ("video/*", "audio/*") from the host Activity. */
    public interface MediaPicker {
        void invoke(String mimeType, PickCallback callback);
    }

    private final Context appContext;
    private final Function0<Context> contextProvider;

    public SystemBridge(Context appContext, Function0<Context> contextProvider) {
        this.appContext = appContext;
        this.contextProvider = contextProvider;
    }

    public boolean openUrl(String url) {
        if (url == null || Uri.parse(url.trim()).getScheme() == null) {
            return false;
        }
        try {
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    public boolean copyText(String text, String label) {
        ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        return true;
    }

    /** Opens a pay page in the browser; throws when the URL is not http(s) or nothing can open it. */
    public void openPayPage(String url) {
        Uri uri = Uri.parse(url);
        if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) {
            throw new IllegalArgumentException("pay url must be http(s)");
        }
        start(new Intent(Intent.ACTION_VIEW, uri));
    }

    public void pickImage(PickCallback callback) {
        MediaPicker picker = mediaPicker();
        if (picker == null) {
            callback.onError("no host activity");
        } else {
            picker.invoke("image/*", callback);
        }
    }

    /** Null while no host Activity that can take a result is attached. */
    public MediaPicker mediaPicker() {
        Context context = contextProvider.invoke();
        if (!(context instanceof ComponentActivity) || ((Activity) context).isFinishing()) {
            return null;
        }
        ComponentActivity activity = (ComponentActivity) context;
        return (mimeType, callback) -> {
            AtomicReference<ActivityResultLauncher<String>> launcher = new AtomicReference<>();
            launcher.set(activity.getActivityResultRegistry().register(
                    "live_pick_" + UUID.randomUUID(), new ActivityResultContracts.GetContent(), uri -> {
                        launcher.get().unregister();
                        if (uri == null) {
                            callback.onCancelled();
                            return;
                        }
                        try {
                            callback.onPicked(copyToCache(uri));
                        } catch (IOException | SecurityException e) {
                            callback.onError("cannot read picked file: " + e.getMessage());
                        }
                    }));
            try {
                launcher.get().launch(mimeType);
            } catch (ActivityNotFoundException e) {
                launcher.get().unregister();
                callback.onError("no app can pick " + mimeType);
            }
        };
    }

    private String copyToCache(Uri uri) throws IOException {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(appContext.getContentResolver().getType(uri));
        File dir = new File(appContext.getCacheDir(), "live_picked");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File target = new File(dir, UUID.randomUUID() + (extension != null ? "." + extension : ""));
        try (InputStream in = appContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                throw new IOException("no content");
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return target.getAbsolutePath();
    }

    private void start(Intent intent) {
        Context context = contextProvider.invoke();
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
