/*
 * Wraps an Executor so that tasks can be cancelled in bulk. post records the current generation,
 * and invalidate raises it, so any task queued before an invalidate skips its action when it
 * finally runs.
 */
package app.chat;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import z6.l_2;

public final class GenerationalExecutor {
    public final Executor executor;
    /**
     * Starts at 0 and is only ever incremented.
     */
    public final AtomicLong generation;

    public GenerationalExecutor(Executor executor) {
        l_2.f(executor, "executor");
        this.executor = executor;
        this.generation = new AtomicLong();
    }

    public final void invalidate() {
        this.generation.incrementAndGet();
    }

    // Runs the action later, but drops it if invalidate() was called in between.
    public final void post(Object value, y6.l_2 action) {
        l_2.f(action, "action");
        if (value == null) {
            return;
        }
        // For example, a task posted at generation 4 still runs after invalidate moves the counter
        // to 5, but it finds 4 != 5 and drops the action.
        long launchGeneration = this.generation.get();
        this.executor.execute(() -> GenerationalExecutor.deliverIfCurrent(launchGeneration, this, action, value));
    }

    public static final void deliverIfCurrent(long j, GenerationalExecutor generationalExecutor, y6.l_2 function1, Object obj) {
        l_2.f(generationalExecutor, "this$0");
        l_2.f(function1, "$action");
        // The check and the call happen one after the other, not as one atomic step, so an
        // invalidate arriving just after the check does not stop this action.
        if (j == generationalExecutor.generation.get()) {
            function1.invoke(obj);
        }
    }
}
