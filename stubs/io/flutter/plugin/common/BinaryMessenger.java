// Stand-in for the Flutter embedding (not served by the registries): the messenger that method
// channels send through. Messages stay objects here instead of codec bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
