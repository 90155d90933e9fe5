// Stand-in for the Flutter embedding (not served by the registries): the codec that platform view
// creation params use. Messages stay objects here, so it carries no encoding.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
