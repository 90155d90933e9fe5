/*
 * Stands in for the Dart code on the far side of a DartExecutor. A handler set in the constructor
 * logs each call native code sends, then answers it from a per-method table filled by answer().
 * call and send go the other way, and call drives the Robolectric main looper through waitFor
 * until a reply arrives. parse and json convert between JSON text and the plain maps, lists and
 * scalars passed over the channels.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Plays the Dart app's side of the method channels: calls native handlers and waits for their
 * replies, and records (and prints, when asked) every call that native code makes to Dart.
 */
public final class DartSide {
    /**
     * kind is "success", "error" or "notImplemented" from send's result, or "timeout" from call;
     * toString renders value as JSON.
     */
    public static final class Reply {
        public final String kind;
        public final Object value;

        public Reply(String kind, Object value) {
            this.kind = kind;
            this.value = value;
        }

        @Override
        public String toString() {
            return kind + " " + json(value);
        }
    }

    public final List<String> events = new ArrayList<>();
    private final DartExecutor executor;
    /**
     * Answers by method name; a method with no entry is answered with success(null).
     */
    private final Map<String, Object> answers = new LinkedHashMap<>();
    private Consumer<String> printer = line -> { };

    public DartSide(DartExecutor executor) {
        this.executor = executor;
        executor.setDartHandler((channel, call, result) -> {
            String line = "event " + channel + " " + call.method + " " + json(call.arguments);
            events.add(line);
            printer.accept(line);
            // With a null result only the event list and the printer see the call.
            if (result != null) {
                Object answer = answers.get(call.method);
                if (answer instanceof java.util.function.Function) {
                    answer = ((java.util.function.Function<Object, Object>) answer).apply(call.arguments);
                }
                // An error Reply's value becomes the error code, with no message or details.
                if (answer instanceof Reply && "error".equals(((Reply) answer).kind)) {
                    result.error(String.valueOf(((Reply) answer).value), null, null);
                } else {
                    result.success(answer);
                }
            }
        });
    }

    public void printTo(Consumer<String> printer) {
        this.printer = printer;
    }

    /**
     * What the Dart side answers when native code calls method; an error Reply answers an error, and
     * a Function of the call's arguments gives the answer of each call.
     */
    public void answer(String method, Object value) {
        answers.put(method, value);
    }

    public Reply call(String channel, String method, Object arguments) {
        // One-element array so the callback lambda can store the reply that the polling condition
        // reads.
        Reply[] reply = new Reply[1];
        send(channel, method, arguments, answer -> reply[0] = answer);
        waitFor(() -> reply[0] != null, 20_000);
        // After 20 s without a reply the caller gets a timeout Reply; a reply arriving later still
        // fills the array but is no longer read.
        return reply[0] != null ? reply[0] : new Reply("timeout", null);
    }

    /** A call from the Dart side whose reply goes to done whenever it comes. */
    public void send(String channel, String method, Object arguments, Consumer<Reply> done) {
        executor.callFromDart(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                done.accept(new Reply("success", result));
            }

            @Override
            public void error(String code, String message, Object details) {
                // Code and message are joined, so a missing message shows as "CODE: null".
                done.accept(new Reply("error", code + ": " + message));
            }

            @Override
            public void notImplemented() {
                done.accept(new Reply("notImplemented", null));
            }
        });
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling before each check lets posted replies run first, so even a zero timeout
            // checks once after draining the looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the wait counts as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static Object parse(String text) {
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        try {
            // Wrapping the text in brackets lets a bare scalar such as 5, "x" or true parse as
            // well as an object or array; "5" becomes [5] and its first element 5 is returned.
            return plain(new JSONArray("[" + trimmed + "]").get(0));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("bad JSON: " + text, e);
        }
    }

    public static String json(Object value) {
        // wrap turns maps, collections and arrays into JSON types; a null from it prints as
        // "null".
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? "null" : wrapped.toString();
    }

    /**
     * Recursively turns JSONObject into LinkedHashMap in key iteration order, JSONArray into
     * ArrayList, and JSONObject.NULL into null, so results hold only plain Java values.
     */
    private static Object plain(Object value) throws org.json.JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
