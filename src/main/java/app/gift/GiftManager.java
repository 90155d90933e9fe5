/*
 * Plays gift animations in the attached container. An animation is fetched by its HTTP(S) URL into
 * the cache directory and kept there, so a preload serves a later play. Preloads are fetched one at
 * a time, highest GiftPriority first and in arrival order within a priority; a play fetches at once.
 * A play shows the file quantity times, full screen or not, and tells its callback once when it
 * ends, is stopped (stop, detach, clear or a newer play) or fails (bad URL, no container, fetch or
 * render error). State, views and callbacks live on the main thread.
 */
package app.gift;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import animplayer.AnimView;
import gift.GiftPriority;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fields container and current are touched only inside actions run through onMain or posted to
 * main, so they stay on the main thread; preload and clear work on the caller's thread, against
 * the thread-safe executors only.
 */
public final class GiftManager {

    /** Told once, on the main thread, how a play ended. */
    public interface PlayCallback {
        void onFinished();

        void onStopped();

        /**
         * The codes used here are 400 for a URL that is not HTTP(S) with a host, and -1 for every
         * other failure.
         */
        void onFailed(int code, String message);
    }

    /**
     * Each play call gets its own Play, and later steps compare it with current by identity, so
     * results that belong to a replaced or stopped play are dropped.
     */
    private static final class Play {
        final int quantity;
        final boolean fullScreen;
        final PlayCallback callback;
        /**
         * Number of completed passes of the animation; view stays null until the file is fetched
         * and shown.
         */
        int played;
        AnimView view;

        Play(int quantity, boolean fullScreen, PlayCallback callback) {
            this.quantity = quantity;
            this.fullScreen = fullScreen;
            this.callback = callback;
        }
    }

    /** A queued preload; lower priority ordinal first, then earlier sequence. */
    private final class Preload implements Runnable, Comparable<Preload> {
        final String url;
        final GiftPriority priority;
        final long sequence;

        Preload(String url, GiftPriority priority, long sequence) {
            this.url = url;
            this.priority = priority;
            this.sequence = sequence;
        }

        @Override
        public int compareTo(Preload other) {
            int order = priority.compareTo(other.priority);
            // PriorityBlockingQueue hands out the smallest element first, so the increasing
            // sequence breaks ties and keeps arrival order among equal priorities.
            return order != 0 ? order : Long.compare(sequence, other.sequence);
        }

        @Override
        public void run() {
            try {
                // A failed preload is only logged; nothing is cached, so a later play of the same
                // URL fetches it again.
                fetch(url);
            } catch (IOException e) {
                Log.w("GiftManager", "preload failed: " + url + ": " + e.getMessage());
            }
        }
    }

    /**
     * Both executors share this factory, so all fetch threads are daemons and will not keep the
     * process alive.
     */
    private static final ThreadFactory DAEMON = r -> {
        Thread thread = new Thread(r, "gift-fetch");
        thread.setDaemon(true);
        return thread;
    };

    private final Handler main = new Handler(Looper.getMainLooper());
    private final File cacheDir;
    /**
     * Plays fetch on their own threads, so a play never waits behind the queued preloads.
     */
    private final ExecutorService fetcher = Executors.newCachedThreadPool(DAEMON);
    /**
     * With exactly one worker, the queue holds every pending preload; Preload must be Comparable
     * because execute places the bare Runnable in the PriorityBlockingQueue.
     */
    private final ThreadPoolExecutor preloader =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(), DAEMON);
    private final AtomicLong sequence = new AtomicLong();
    private ViewGroup container;
    private Play current;

    public GiftManager(Context context) {
        this.cacheDir = new File(context.getCacheDir(), "gifts");
    }

    public void attach(ViewGroup container) {
        onMain(() -> this.container = container);
    }

    /** Stops the running play and forgets the container. */
    public void detach() {
        onMain(() -> {
            stop();
            container = null;
        });
    }

    /** Drops the queued preloads and stops the running play; fetched files stay. */
    public void clear() {
        // Runs on the calling thread, and the preload already running is not interrupted.
        preloader.getQueue().clear();
        stop();
    }

    public void stop() {
        onMain(() -> {
            // When nothing is playing, no callback is told.
            Play play = current;
            if (play != null) {
                end(play);
                play.callback.onStopped();
            }
        });
    }

    public void preload(Collection<? extends CharSequence> urls, GiftPriority priority) {
        for (CharSequence url : urls) {
            // URLs that are not HTTP(S) are skipped silently; a URL given twice is queued twice,
            // and the second run finds the cached file.
            if (isHttpUrl(url.toString())) {
                preloader.execute(new Preload(url.toString(), priority, sequence.getAndIncrement()));
            }
        }
    }

    public void play(String url, int quantity, boolean fullScreen, PlayCallback callback) {
        onMain(() -> {
            if (!isHttpUrl(url)) {
                callback.onFailed(400, "invalid gift url");
                return;
            }
            if (container == null) {
                callback.onFailed(-1, "gift container not attached");
                return;
            }
            // The previous play's callback hears onStopped before the new play becomes current.
            stop();
            Play play = new Play(quantity, fullScreen, callback);
            current = play;
            fetcher.execute(() -> {
                try {
                    File file = fetch(url);
                    // Results are posted back to the main thread; show and fail check the play
                    // against current first.
                    main.post(() -> show(play, file));
                } catch (IOException e) {
                    main.post(() -> fail(play, "gift fetch failed: " + e.getMessage()));
                }
            });
        });
    }

    private void show(Play play, File file) {
        // A superseded play was already told onStopped, so it gets no second callback.
        if (current != play) {
            return;
        }
        if (container == null) {
            fail(play, "gift container not attached");
            return;
        }
        AnimView view = new AnimView(container.getContext());
        play.view = view;
        view.setAnimListener(new AnimView.AnimListener() {
            @Override
            public void onComplete() {
                if (current != play) {
                    return;
                }
                // For quantity 3, the first two completions restart the file (played 1, then 2),
                // and the third finishes. A quantity of 0 or 1 finishes after one pass.
                if (++play.played < play.quantity) {
                    view.startPlay(file);
                } else {
                    end(play);
                    play.callback.onFinished();
                }
            }

            @Override
            public void onFailed(String message) {
                // This goes through fail, so a render error after the play was stopped is ignored.
                fail(play, "gift render failed: " + message);
            }
        });
        int height = play.fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        // The view fills the width and sits at the bottom; only its height depends on fullScreen.
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
        view.startPlay(file);
    }

    private void fail(Play play, String message) {
        if (current == play) {
            end(play);
            play.callback.onFailed(-1, message);
        }
    }

    private void end(Play play) {
        // current is cleared before stopPlay, so any listener call that follows sees a stale play
        // and returns.
        current = null;
        AnimView view = play.view;
        if (view != null) {
            view.stopPlay();
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    /** Returns the cached file of url, fetching it first when it is not cached yet. */
    private File fetch(String url) throws IOException {
        // A name-based UUID of the URL bytes maps the same URL to the same file name on every run.
        File file = new File(cacheDir, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
        // A file under the final name is complete, because downloads are written to a .part file
        // and renamed only after the copy finishes.
        if (file.isFile()) {
            return file;
        }
        cacheDir.mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // Each fetch gets its own unique temporary file, so a preload and a play of the same
            // URL do not write into one file.
            File part = File.createTempFile("gift", ".part", cacheDir);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (!part.renameTo(file)) {
                part.delete();
                throw new IOException("cannot store " + url);
            }
            return file;
        } finally {
            connection.disconnect();
        }
    }

    private static boolean isHttpUrl(String url) {
        // A relative or malformed string throws MalformedURLException and counts as invalid; other
        // protocols, or an empty host, are rejected too.
        try {
            URL parsed = new URL(url);
            return ("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol()))
                    && !parsed.getHost().isEmpty();
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private void onMain(Runnable action) {
        // On the main thread the action runs at once; from other threads it is posted and runs
        // later, in post order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            main.post(action);
        }
    }
}
