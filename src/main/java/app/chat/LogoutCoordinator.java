/*
 * Runs one logout attempt on a worker executor, then asks whether the user is still logged in, and
 * hands the resulting LogoutOutcome to a callback on a separate callback executor. A finished
 * outcome is one where the logout code is 0 and the check reports logged out. It is kept in a
 * volatile field, so later requests answer at once without new work, and the worker executor is
 * then shut down. Unfinished outcomes are not kept, so the next request tries again. Every
 * callback, whether cached, fresh or fallback, always runs on callbackExecutor.
 */
package app.chat;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LogoutCoordinator {
    public static final Companion Companion = new Companion(null);
    /**
     * Written on the worker thread and read on caller threads, hence volatile; it is only ever set
     * to an outcome whose finished flag is true.
     */
    public volatile LogoutOutcome cachedOutcome;
    /**
     * Invoked on the worker; its return value is read as a Number whose value 0 means the logout
     * succeeded.
     */
    public final Function0 logout;
    /**
     * Invoked after the logout call on the worker; its result is cast to Boolean.
     */
    public final Function0 isStillLoggedIn;
    /**
     * Runs performLogout; it is shut down after a finished outcome and by cancel, after which new
     * submissions fail.
     */
    public final ExecutorService executor;
    public final Executor callbackExecutor;

    public LogoutCoordinator(Function0 logout, Function0 isStillLoggedIn, ExecutorService executor, Executor callbackExecutor) {
        Intrinsics.checkNotNullParameter(logout, "logout");
        Intrinsics.checkNotNullParameter(isStillLoggedIn, "isStillLoggedIn");
        Intrinsics.checkNotNullParameter(executor, "executor");
        Intrinsics.checkNotNullParameter(callbackExecutor, "callbackExecutor");
        this.logout = logout;
        this.isStillLoggedIn = isStillLoggedIn;
        this.executor = executor;
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * The fast path answers from the cache without touching the worker executor, which may already
     * be shut down at that point.
     */
    public final void requestLogout(Function1 callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        LogoutOutcome cached = this.cachedOutcome;
        if (cached != null) {
            this.callbackExecutor.execute(() -> LogoutCoordinator.deliverCached(callback, cached));
            return;
        }
        Throwable submitFailure;
        try {
            // After shutdown or cancel, execute rejects the task by throwing, which is caught
            // below instead of reaching the caller.
            this.executor.execute(() -> LogoutCoordinator.performLogout(this, callback));
            submitFailure = null;
        } catch (Throwable e) {
            submitFailure = e;
        }
        // The worker could not be started: report the cached outcome or a failed one.
        if (submitFailure != null) {
            // Re-read here because the usual cause of a rejection is that a finished run cached
            // its outcome and shut the executor down. With no cached value, the fallback outcome
            // is unfinished, has code -1 and reports still logged in.
            LogoutOutcome latest = this.cachedOutcome;
            LogoutOutcome outcome = latest == null ? new LogoutOutcome(false, -1, true) : latest;
            this.callbackExecutor.execute(() -> LogoutCoordinator.deliverFallback(callback, outcome));
        }
    }

    /**
     * shutdownNow drops queued tasks, so callbacks waiting in them never run; later requests then
     * take the fallback path.
     */
    public final void cancel() {
        this.executor.shutdownNow();
    }

    public static final void deliverCached(Function1 callback, LogoutOutcome outcome) {
        callback.invoke(outcome);
    }

    /**
     * Checks the cache again because several requests can be queued before the first finishes; the
     * later tasks reuse its outcome and do not call logout a second time.
     */
    public static final void performLogout(LogoutCoordinator owner, Function1 callback) {
        LogoutOutcome cached = owner.cachedOutcome;
        if (cached != null) {
            owner.callbackExecutor.execute(() -> LogoutCoordinator.deliverCachedOnWorker(callback, cached));
            return;
        }
        Function0 logout = owner.logout;
        Object logoutResult;
        try {
            logoutResult = logout.invoke();
        } catch (Throwable e) {
            logoutResult = Integer.valueOf(-1);
        }
        // A failing logout call counts as code -1.
        int attemptLogoutCode = ((Number) logoutResult).intValue();
        Function0 isStillLoggedIn = owner.isStillLoggedIn;
        Object loggedInResult;
        try {
            loggedInResult = isStillLoggedIn.invoke();
        } catch (Throwable e) {
            loggedInResult = Boolean.TRUE;
        }
        // A failing check is treated as still logged in.
        boolean stillLoggedIn = (Boolean) loggedInResult;
        // For example, code 0 with the check returning false gives a finished outcome, while code
        // 0 with a failing check counts as still logged in and gives an unfinished one.
        LogoutOutcome outcome = new LogoutOutcome(attemptLogoutCode == 0 && !stillLoggedIn, attemptLogoutCode, stillLoggedIn);
        if (outcome.getFinished()) {
            // Cached before the callback is posted, so a request arriving while the result is
            // being delivered already hits the cache.
            owner.cachedOutcome = outcome;
        }
        owner.callbackExecutor.execute(() -> LogoutCoordinator.deliverOutcome(callback, outcome));
        if (outcome.getFinished()) {
            // shutdown, not shutdownNow, lets tasks already queued still run, and each of them
            // then answers from the cache.
            owner.executor.shutdown();
        }
    }

    public static final void deliverCachedOnWorker(Function1 callback, LogoutOutcome outcome) {
        callback.invoke(outcome);
    }

    public static final void deliverOutcome(Function1 callback, LogoutOutcome outcome) {
        callback.invoke(outcome);
    }

    public static final void deliverFallback(Function1 callback, LogoutOutcome outcome) {
        callback.invoke(outcome);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
