/*
 * Completes a PendingAssertion from the channel's reply, so the blocked requester always wakes
 * with either a LoginAssertion or an AssertionException. On success it compares the generation
 * captured when the request was sent with the owner's current one.
 */
package app.live;

import auth.AssertionException;
import auth.LoginAssertion;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public final class AssertionResultCallback implements MethodChannel.Result {
    private final LoginAssertionClient owner;
    private final long generation;
    private final LoginAssertionClient.PendingAssertion pending;

    public AssertionResultCallback(LoginAssertionClient owner, long generation, LoginAssertionClient.PendingAssertion pending) {
        this.owner = owner;
        this.generation = generation;
        this.pending = pending;
    }

    @Override
    public void success(Object result) {
        // A reply that arrives after close or cancelAll becomes the same 499/400 cancellation
        // error the requester uses.
        if (owner.isClosed() || generation != owner.getGeneration()) {
            pending.complete(null, new AssertionException(499, 400));
            return;
        }
        // A missing key, a value of the wrong type, or a null expiresIn throws here and becomes
        // 1001/400.
        try {
            Map map = (Map) result;
            pending.complete(new LoginAssertion((String) map.get("appId"), (String) map.get("assertion"), ((Number) map.get("expiresIn")).intValue()), null);
        } catch (Exception e) {
            pending.complete(null, new AssertionException(1001, 400));
        }
    }

    @Override
    public void error(String errorCode, String message, Object details) {
        // Details that are not a map count as empty, so the defaults 400 and 1001 apply. For
        // example, details {httpStatus: 401, code: 7} give (7, 401); errorCode "cancelled"
        // replaces the code with 499 but keeps the status.
        Map map = details instanceof Map ? (Map) details : new HashMap();
        int httpStatus = map.get("httpStatus") instanceof Number ? ((Number) map.get("httpStatus")).intValue() : 400;
        int discoveryCode = map.get("code") instanceof Number ? ((Number) map.get("code")).intValue() : 1001;
        pending.complete(null, new AssertionException("cancelled".equals(errorCode) ? 499 : discoveryCode, httpStatus));
    }

    @Override
    public void notImplemented() {
        // This is treated the same as a malformed success reply.
        pending.complete(null, new AssertionException(1001, 400));
    }
}
