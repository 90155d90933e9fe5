// Stand-in for the Flutter embedding (not served by the registries): carries method calls between
// the native channels and the Dart side. The Dart side (here the start example or a test) calls
// native handlers with callFromDart and answers native calls through its DartHandler. Calls reach
// native handlers on the main thread, as Flutter's platform thread does.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side's handler of calls that native code makes on a channel. */
    public interface DartHandler {
        void onMethodCall(String channel, MethodCall call, MethodChannel.Result result);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile DartHandler dartHandler;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartHandler(DartHandler handler) {
        dartHandler = handler;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        runOnMain(() -> {
            DartHandler handler = dartHandler;
            if (handler != null) {
                handler.onMethodCall(channel, call, reply);
            } else if (reply != null) {
                reply.notImplemented();
            }
        });
    }

    /** A call from the Dart side; a channel with no handler answers notImplemented. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        runOnMain(() -> {
            MethodChannel.MethodCallHandler handler = handlers.get(channel);
            if (handler == null) {
                result.notImplemented();
                return;
            }
            try {
                handler.onMethodCall(new MethodCall(method, arguments), result);
            } catch (RuntimeException e) {
                result.error("error", e.toString(), null);
            }
        });
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
