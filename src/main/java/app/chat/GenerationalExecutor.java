/*
 * Wraps an Executor so that tasks can be cancelled in bulk. post records the current generation,
 * and invalidate raises it, so any task queued before an invalidate skips its action when it
 * finally runs.
 */
package app.chat;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class GenerationalExecutor {
    public final Executor executor;
    /**
     * Starts at 0 and is only ever incremented.
     */
    public final AtomicLong generation;

    public GenerationalExecutor(Executor executor) {
        Intrinsics.checkNotNullParameter(executor, "executor");
        this.executor = executor;
        this.generation = new AtomicLong();
    }

    public final void invalidate() {
        this.generation.incrementAndGet();
    }

    // Runs the action later, but drops it if invalidate() was called in between.
    public final void post(Object value, Function1 action) {
        Intrinsics.checkNotNullParameter(action, "action");
        if (value == null) {
            return;
        }
        // For example, a task posted at generation 4 still runs after invalidate moves the counter
        // to 5, but it finds 4 != 5 and drops the action.
        long launchGeneration = this.generation.get();
        this.executor.execute(() -> GenerationalExecutor.deliverIfCurrent(launchGeneration, this, action, value));
    }

    public static final void deliverIfCurrent(long launchGeneration, GenerationalExecutor owner, Function1 action, Object value) {
        Intrinsics.checkNotNullParameter(owner, "this$0");
        Intrinsics.checkNotNullParameter(action, "$action");
        // The check and the call happen one after the other, not as one atomic step, so an
        // invalidate arriving just after the check does not stop this action.
        if (launchGeneration == owner.generation.get()) {
            action.invoke(value);
        }
    }
}
