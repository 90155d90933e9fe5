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

import l6.k_2;

import z6.g_2;
import z6.l_2;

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
    public final y6.a_2 logout;
    /**
     * Invoked after the logout call on the worker; its result is cast to Boolean.
     */
    public final y6.a_2 isStillLoggedIn;
    /**
     * Runs performLogout; it is shut down after a finished outcome and by cancel, after which new
     * submissions fail.
     */
    public final ExecutorService executor;
    public final Executor callbackExecutor;

    public LogoutCoordinator(y6.a_2 logout, y6.a_2 isStillLoggedIn, ExecutorService executor, Executor callbackExecutor) {
        l_2.f(logout, "logout");
        l_2.f(isStillLoggedIn, "isStillLoggedIn");
        l_2.f(executor, "executor");
        l_2.f(callbackExecutor, "callbackExecutor");
        this.logout = logout;
        this.isStillLoggedIn = isStillLoggedIn;
        this.executor = executor;
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * The fast path answers from the cache without touching the worker executor, which may already
     * be shut down at that point.
     */
    public final void requestLogout(y6.l_2 callback) {
        l_2.f(callback, "callback");
        LogoutOutcome cached = this.cachedOutcome;
        if (cached != null) {
            this.callbackExecutor.execute(() -> LogoutCoordinator.deliverCached(callback, cached));
            return;
        }
        Object submitResult;
        try {
            LogoutCoordinator logoutCoordinator = this;
            // After shutdown or cancel, execute rejects the task by throwing, which is caught
            // below instead of reaching the caller.
            this.executor.execute(() -> LogoutCoordinator.performLogout(logoutCoordinator, callback));
            submitResult = k_2.b(l6.s_2.a);
        } catch (Throwable e) {
            submitResult = k_2.b(l6.l_2.a(e));
        }
        // The worker could not be started: report the cached outcome or a failed one.
        if (k_2.d(submitResult) != null) {
            // Re-read here because the usual cause of a rejection is that a finished run cached
            // its outcome and shut the executor down. With no cached value, the fallback outcome
            // is unfinished, has code -1 and reports still logged in.
            LogoutOutcome logoutOutcome = this.cachedOutcome;
            LogoutOutcome cached2 = logoutOutcome == null ? new LogoutOutcome(false, -1, true) : logoutOutcome;
            this.callbackExecutor.execute(() -> LogoutCoordinator.deliverFallback(callback, cached2));
        }
    }

    /**
     * shutdownNow drops queued tasks, so callbacks waiting in them never run; later requests then
     * take the fallback path.
     */
    public final void cancel() {
        this.executor.shutdownNow();
    }

    public static final void deliverCached(y6.l_2 function1, LogoutOutcome logoutOutcome) {
        function1.invoke(logoutOutcome);
    }

    /**
     * Checks the cache again because several requests can be queued before the first finishes; the
     * later tasks reuse its outcome and do not call logout a second time.
     */
    public static final void performLogout(LogoutCoordinator logoutCoordinator, y6.l_2 function1) {
        LogoutOutcome logoutOutcome2 = logoutCoordinator.cachedOutcome;
        if (logoutOutcome2 != null) {
            logoutCoordinator.callbackExecutor.execute(() -> LogoutCoordinator.deliverCachedOnWorker(function1, logoutOutcome2));
            return;
        }
        y6.a_2 logout = logoutCoordinator.logout;
        Object logoutResult;
        try {
            logoutResult = k_2.b(logout.invoke());
        } catch (Throwable e) {
            logoutResult = k_2.b(l6.l_2.a(e));
        }
        // A failing logout call counts as code -1.
        int attemptLogoutCode = ((Number) (k_2.f(logoutResult) ? Integer.valueOf(-1) : logoutResult)).intValue();
        y6.a_2 isStillLoggedIn = logoutCoordinator.isStillLoggedIn;
        Object loggedInResult;
        try {
            loggedInResult = k_2.b(isStillLoggedIn.invoke());
        } catch (Throwable e) {
            loggedInResult = k_2.b(l6.l_2.a(e));
        }
        // A failing check is treated as still logged in.
        boolean stillLoggedIn = (Boolean) (k_2.f(loggedInResult) ? Boolean.TRUE : loggedInResult);
        // For example, code 0 with the check returning false gives a finished outcome, while code
        // 0 with a failing check counts as still logged in and gives an unfinished one.
        LogoutOutcome outcome = new LogoutOutcome(attemptLogoutCode == 0 && !stillLoggedIn, attemptLogoutCode, stillLoggedIn);
        if (outcome.getFinished()) {
            // Cached before the callback is posted, so a request arriving while the result is
            // being delivered already hits the cache.
            logoutCoordinator.cachedOutcome = outcome;
        }
        logoutCoordinator.callbackExecutor.execute(() -> LogoutCoordinator.deliverOutcome(function1, outcome));
        if (outcome.getFinished()) {
            // shutdown, not shutdownNow, lets tasks already queued still run, and each of them
            // then answers from the cache.
            logoutCoordinator.executor.shutdown();
        }
    }

    public static final void deliverCachedOnWorker(y6.l_2 function1, LogoutOutcome logoutOutcome) {
        function1.invoke(logoutOutcome);
    }

    public static final void deliverOutcome(y6.l_2 function1, LogoutOutcome logoutOutcome) {
        function1.invoke(logoutOutcome);
    }

    public static final void deliverFallback(y6.l_2 function1, LogoutOutcome logoutOutcome) {
        function1.invoke(logoutOutcome);
    }

    public static final class Companion {
        public Companion(g_2 g2) {
            this();
        }

        public Companion() {
        }
    }
}
