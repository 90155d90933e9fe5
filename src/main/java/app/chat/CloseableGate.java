/*
 * A one-way gate. While it is open, runIfOpen runs blocks and counts how many are inside.
 * runWhenIdle closes the gate, waits until that count drops to zero and then runs its own block.
 * onEnter runs on every entry, outside the lock, and onClose runs once, on the first close. Every
 * access to closed and activeCount happens while holding lock.
 */
package app.chat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CloseableGate {
    /**
     * Only ever set to true; nothing reopens the gate.
     */
    public boolean closed;
    public int activeCount;
    public final Function0 onEnter;
    public final Function0 onClose;
    public final Object lock;

    public CloseableGate(Function0 onEnter, Function0 onClose) {
        this.onEnter = onEnter;
        this.onClose = onClose;
        this.lock = new Object();
    }

    /**
     * Returns null when the gate was closed on entry or became closed while onEnter ran, so a null
     * result cannot be told apart from a block that returned null.
     */
    public final Object runIfOpen(Function0 block) {
        Intrinsics.checkNotNullParameter(block, "block");
        synchronized (this.lock) {
            if (this.closed) {
                return null;
            }
            // Counted before the lock is released, so runWhenIdle also waits for a caller that is
            // still inside onEnter.
            this.activeCount++;
        }
        try {
            if (this.onEnter != null) {
                this.onEnter.invoke();
            }
            // The block runs while holding the lock, so closeGate cannot complete during it, and
            // the recheck catches a close that happened during onEnter.
            synchronized (this.lock) {
                return this.closed ? null : block.invoke();
            }
        } finally {
            synchronized (this.lock) {
                // The last caller to leave wakes any runWhenIdle waiting on the lock.
                if (--this.activeCount == 0) {
                    this.lock.notifyAll();
                }
            }
        }
    }

    public final void closeGate() {
        synchronized (this.lock) {
            markClosed();
        }
    }

    public final Object runWhenIdle(Function0 block) {
        try {
            Intrinsics.checkNotNullParameter(block, "block");
            synchronized (this.lock) {
                markClosed();
                // wait releases the lock so callers can leave; the loop rechecks the count after
                // every wake-up.
                while (this.activeCount != 0) {
                    this.lock.wait();
                }
            }
            return block.invoke();
        } catch (Throwable thrown) {
            // An interrupt during wait reaches the caller as the original exception, without being
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Callers hold the lock, so onClose runs under it; calls after the first do nothing.
     */
    public final void markClosed() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        if (this.onClose != null) {
            this.onClose.invoke();
        }
    }

    public CloseableGate(Function0 onEnter, Function0 onClose, int mask, DefaultConstructorMarker marker) {
        // Bit 1 of mask drops onEnter and bit 2 drops onClose, so a mask of 3 leaves both null.
        this((mask & 1) != 0 ? null : onEnter, (mask & 2) != 0 ? null : onClose);
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
