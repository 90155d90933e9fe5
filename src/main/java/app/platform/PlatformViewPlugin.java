/*
 * Creates a PlatformViewHandler when an activity attaches and disposes it when the activity
 * detaches. The engine binding saved in onAttachedToEngine supplies the messenger, texture and
 * view registries read later in onAttachedToActivity. Detach and reattach for configuration
 * changes reuse the full detach and attach paths, so each rotation builds a new handler.
 */
package app.platform;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

import permission.PermissionDelegate;

public class PlatformViewPlugin implements FlutterPlugin, ActivityAware {
  public PlatformViewHandler handler;
  public FlutterPluginBinding pluginBinding;

  /**
   * Each call builds a new handler with its own fresh PermissionDelegate and assigns it to the
   * field.
   */
  public final void initialize(
      Activity activity,
      BinaryMessenger binaryMessenger,
      PermissionDelegate.PermissionListener permissionListener,
      TextureRegistry textureRegistry,
      PlatformViewRegistry platformViewRegistry) {
    handler =
        new PlatformViewHandler(
            activity,
            binaryMessenger,
            new PermissionDelegate(),
            permissionListener,
            textureRegistry,
            platformViewRegistry);
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    // Requires pluginBinding to be set by onAttachedToEngine first. The method reference passes
    // the activity binding's listener registration as the PermissionListener.
    initialize(
        binding.getActivity(),
        pluginBinding.getBinaryMessenger(),
        binding::addRequestPermissionsResultListener,
        pluginBinding.getTextureRegistry(),
        pluginBinding.getPlatformViewRegistry());
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    pluginBinding = binding;
  }

  @Override
  public void onDetachedFromActivity() {
    if (handler == null) {
      // No activity is attached.
      return;
    }

    // The handler is disposed before the field is cleared, so a repeated detach takes the early
    // return above.
    handler.dispose();
    handler = null;
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity();
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    pluginBinding = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }
}
