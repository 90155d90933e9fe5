/*
 * Whether the default network can be trusted for requests. invalidate() closes the gate after a
 * network change and validate() opens it once the default network is validated; the next await()
 * waits up to SETTLE_MS for it to open and, if nothing opens it, opens it itself and reports false,
 * so only one wait follows each change. bypass() opens it for good, for when no network callback
 * can invalidate it again.
 */
package app.network;

public final class NetworkGate {
    public static final long SETTLE_MS = 3000L;

    private boolean open;
    private boolean bypassed;

    public NetworkGate(boolean open) {
        this.open = open;
    }

    /** Returns true when the gate was open or opened in time, false after a timed-out wait. */
    public synchronized boolean await() {
        long deadline = System.currentTimeMillis() + SETTLE_MS;
        try {
            while (!open) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    open = true;
                    return false;
                }
                wait(left);
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public synchronized void invalidate() {
        if (!bypassed) {
            open = false;
        }
    }

    public synchronized void validate() {
        open = true;
        notifyAll();
    }

    public synchronized void bypass() {
        bypassed = true;
        open = true;
        notifyAll();
    }
}
