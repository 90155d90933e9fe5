// Stand-in for the Flutter embedding (not served by the registries): the engine's textures, which
// plugins are handed; nothing here draws into one.
package io.flutter.view;

public class TextureRegistry {
}
