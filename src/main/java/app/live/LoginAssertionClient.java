/*
 * Lets a worker thread get a login assertion by posting a request to the main thread, which
 * invokes "getLoginAssertion" on the message channel while the worker waits. Each request gets a
 * random id and a PendingAssertion whose one-shot latch is released by the first completion: the
 * channel callback, a stale-state check, or cancelAll. The generation counter, raised by cancelAll
 * and close, turns results that belong to requests made before a cancel into errors. After every
 * wait, the request leaves the pending map and a cancel message for its id is posted to the main
 * thread.
 */
package app.live;

import auth.AssertionException;
import auth.LoginAssertion;
import auth.LoginAssertionSource;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class LoginAssertionClient implements LoginAssertionSource {
    private final MethodChannel channel;
    final long authGeneration;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map pending = new ConcurrentHashMap();
    private volatile boolean closed;
    // Bumped on every cancelAll(); results from an older generation are discarded.
    private volatile long generation;

    public LoginAssertionClient(MethodChannel channel, long authGeneration) {
        this.channel = channel;
        this.authGeneration = authGeneration;
    }

    boolean isClosed() {
        return closed;
    }

    long getGeneration() {
        return generation;
    }

    @Override
    public LoginAssertion requestAssertion(String runtimeOrigin) {
        // Blocks until the main thread answers, so it must not run on the main thread.
        if (closed || Looper.myLooper() == Looper.getMainLooper()) throw new AssertionException(499, 400);
        // The generation is captured before posting, so that startRequest and the check after the
        // wait can both detect a cancelAll that ran in between.
        long requestGeneration = generation;
        String requestId = UUID.randomUUID().toString();
        PendingAssertion pendingRequest = new PendingAssertion();
        // The request is registered before the task is posted, so a concurrent cancelAll can
        // already find and complete it.
        pending.put(requestId, pendingRequest);
        mainHandler.post(() -> startRequest(requestGeneration, pendingRequest, requestId, runtimeOrigin));
        try {
            // A request that gets no completion within 12 seconds fails with 1005/503.
            if (!pendingRequest.latch.await(12, TimeUnit.SECONDS)) throw new AssertionException(1005, 503);
            if (pendingRequest.error != null) throw pendingRequest.error;
            // A successful result is still discarded if close or cancelAll ran while this thread
            // was waiting.
            if (closed || requestGeneration != generation) throw new AssertionException(499, 400);
            return pendingRequest.assertion;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionException(499, 400);
        } finally {
            // No-op if already completed; otherwise marks the request as cancelled.
            pendingRequest.complete(null, new AssertionException(499, 400));
            pending.remove(requestId);
            // The cancel message for this id is always posted, even after a success.
            mainHandler.post(() -> cancelPending(requestId));
        }
    }

    /**
     * Runs on the main thread and re-checks state first, because close, cancelAll or the
     * requester's own timeout may have completed the request before this task ran; a latch count
     * of zero means it is already done.
     */
    public final void startRequest(long requestGeneration, PendingAssertion pendingRequest, String requestId, String runtimeOrigin) {
        if (closed || requestGeneration != generation || pendingRequest.latch.getCount() == 0) {
            pendingRequest.complete(null, new AssertionException(499, 400));
            return;
        }
        Map args = new HashMap();
        args.put("requestId", requestId);
        args.put("authGeneration", authGeneration);
        args.put("runtimeOrigin", runtimeOrigin);
        // The callback carries the request's generation, so a reply that arrives after cancelAll
        // is rejected.
        channel.invokeMethod("getLoginAssertion", args, new AssertionResultCallback(this, requestGeneration, pendingRequest));
    }

    public final void cancelPending(String requestId) {
        cancelNative(requestId);
    }

    public final void cancelNative(String requestId) {
        Map args = new HashMap();
        args.put("requestId", requestId);
        channel.invokeMethod("cancelLoginAssertion", args);
    }

    /**
     * Raising the generation first makes any queued startRequest or late callback see a mismatch;
     * each pending waiter is woken with 499/400 and the channel is told to cancel its id, from
     * whatever thread calls this.
     */
    public void cancelAll() {
        generation++;
        for (Iterator i = pending.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            PendingAssertion request = (PendingAssertion) entry.getValue();
            request.complete(null, new AssertionException(499, 400));
            cancelNative((String) entry.getKey());
        }
        pending.clear();
    }

    public void close() {
        // Set before cancelAll, so requestAssertion calls made after close fail at once instead of
        // registering new entries.
        closed = true;
        cancelAll();
    }

    /**
     * Its fields are written inside the synchronized complete before the countdown and read by the
     * waiter only after await returns.
     */
    public static final class PendingAssertion {
        private final CountDownLatch latch = new CountDownLatch(1);
        private LoginAssertion assertion;
        private AssertionException error;

        // Only the first completion is kept.
        public synchronized void complete(LoginAssertion assertion, AssertionException error) {
            if (latch.getCount() == 0) return;
            this.assertion = assertion;
            this.error = error;
            latch.countDown();
        }
    }
}
