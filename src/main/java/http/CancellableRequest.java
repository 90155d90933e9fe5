/*
 * A cancel handle for one HTTP request: cancel() aborts the call bound to it, and a call bound
 * after the cancel is aborted at once.
 */
package http;

import java.io.IOException;

import okhttp3.Call;

public final class CancellableRequest {
    private Call call;
    private boolean cancelled;

    public synchronized void cancel() {
        cancelled = true;
        if (call != null) {
            call.cancel();
        }
    }

    public synchronized void bind(Call call) throws IOException {
        this.call = call;
        if (cancelled) {
            call.cancel();
            throw new IOException("Canceled");
        }
    }
}
